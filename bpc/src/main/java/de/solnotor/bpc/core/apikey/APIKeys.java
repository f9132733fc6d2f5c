/*
 * Indexes API keys by their key string so an incoming key value can be looked up directly;
 * iteration walks the stored keys in HashMap order, which is unspecified.
 */
package de.solnotor.bpc.core.apikey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class APIKeys implements Iterable<APIKey>
{
  private final Map<String, APIKey> apiKeys = new HashMap<>();

  public APIKeys(List<APIKey> apiKeys)
  {
    for (APIKey apiKey : apiKeys)
    {
      // A later entry with the same key string replaces an earlier one, so only the last of any
      // duplicates is kept.
      this.apiKeys.put(apiKey.getKey(), apiKey);
    }
  }

  public boolean isEmpty()
  {
    return apiKeys.isEmpty();
  }

  public boolean hasAPIKey(String apiKey)
  {
    return apiKeys.containsKey(apiKey);
  }

  public APIKey getAPIKey(String apiKeyValue)
  {
    return apiKeys.get(apiKeyValue);
  }

  @Override
  public @NotNull Iterator<APIKey> iterator()
  {
    return apiKeys.values().iterator();
  }
}
