package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Right;

import java.util.Objects;

/**
 * Hands out rights by name.
 */
public class RightFactory {

   private RightFactory() {
   }

   public static Right getRight(String name) {
      return new RightImpl(name);
   }

   /**
    * A right that is only its name.
    */
   public static class RightImpl implements Right {

      private final String name;

      public RightImpl(String name) {
         this.name = name;
      }

      @Override
      public String getName() {
         return name;
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof Right && Objects.equals(name, ((Right) o).getName());
      }

      @Override
      public int hashCode() {
         return Objects.hash(name);
      }

      @Override
      public String toString() {
         return name;
      }
   }
}
