package de.solnotor.bpc.api.opensearch.querybuilder;

import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.opensearch.search.sort.FieldSortBuilder;
import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

/**
 * The sorts of a search, on the fields of an index mapping, in the order they are added.
 */
@SuppressWarnings("rawtypes")
public class BpcSortBuilder {

    private final BpcIndexMapping indexMapping;
    private final List<SortBuilder> sortBuilders = new ArrayList<>();

    private BpcSortBuilder(BpcIndexMapping indexMapping) {
        this.indexMapping = indexMapping;
    }

    public static BpcSortBuilder init(BpcIndexMapping indexMapping) {
        return new BpcSortBuilder(indexMapping);
    }

    /**
     * Adds the sorts of the compact format: fields separated by commas, each optionally followed by
     * ":ASC" or ":DESC" (any case, ASC when left out), e.g. "lastName:DESC,firstName". Empty parts are
     * skipped.
     *
     * @throws IllegalArgumentException for another direction
     */
    public BpcSortBuilder addSortFromCompactFormat(String sortInstructions) {
        for (String instruction : StringUtil.explode(sortInstructions, ",")) {
            int colon = instruction.lastIndexOf(':');
            if (colon < 0 && !instruction.isEmpty()) {
                addSort(instruction, "ASC");
            } else if (colon >= 0) {
                addSort(instruction.substring(0, colon).trim(), instruction.substring(colon + 1).trim());
            }
        }
        return this;
    }

    /**
     * Sorts by the field, a text field by its keyword sub-field. A field that the mapping does not
     * know sorts as missing in every document instead of failing the search.
     *
     * @param direction "ASC" or "DESC", in any case
     * @throws IllegalArgumentException for another direction
     */
    public BpcSortBuilder addSort(String field, String direction) {
        FieldSortBuilder sortBuilder = SortBuilders.fieldSort(indexMapping.getPreferredQueryFieldForIDs(field))
                .order(SortOrder.fromString(String.valueOf(direction)));
        if (indexMapping.getType(field) == null) {
            sortBuilder.unmappedType("keyword");
        }
        sortBuilders.add(sortBuilder);
        return this;
    }

    public List<SortBuilder> build() {
        return new ArrayList<>(sortBuilders);
    }
}
