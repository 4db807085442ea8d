package com.tibco.expr.script.util;

import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;

import javax.script.ScriptEngineFactory;

public class ScriptSpecs {
   // Inner classes

   /**
    * A dotted version number of at most three parts.
    */
   private static class Version implements Comparable {
      private final int[] parts = new int[3];

      /**
       * Constructor.
       *
       * @param string the dotted version string
       */
      Version(String string) {
         StringTokenizer st = new StringTokenizer(string.trim(), ".");
         // More than three parts would overflow the fixed array, so such strings are rejected up
         // front.
         if (st.countTokens() > 3) {
            throw new IllegalArgumentException("Invalid version string");
         }

         int i = 0;
         while (st.hasMoreElements()) {
            // Missing parts stay 0, so "1.8" equals "1.8.0". A non-numeric token throws
            // NumberFormatException.
            parts[i++] = Integer.valueOf(st.nextToken());
         }
      }

      @Override
      public boolean equals(Object p_other) {
         if (p_other instanceof Version) {
            Version other = (Version) p_other;
            for (int i = 0; i < parts.length; i++) {
               if (parts[i] != other.parts[i]) {
                  return false;
               }
            }
            return true;
         }
         return false;
      }

      /**
       * Tests if the receiving object is at least as big as the specified object,
       * comparing the parts from the most to the least significant one.
       *
       * @return true if the receiving object is at least as big as the specified object,
       * false otherwise.
       */
      private boolean isAtLeast(Version other) {
         for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i]) {
               return parts[i] > other.parts[i];
            }
         }
         return true;
      }

      /**
       * Compares this version with the specified one.
       *
       * @param other the version to compare with
       * @return 0 if equal, 1 if this version is bigger, -1 otherwise
       */
      public int compareVersions(Version other) {
         // Equality is tested first because isAtLeast also returns true for equal versions.
         if (equals(other)) {
            return 0;
         }
         else if (isAtLeast(other)) {
            return 1;
         }
         return -1;
      }

      /*
       * (non-Javadoc)
       *
       * @see java.lang.Comparable#compareTo(java.lang.Object)
       */
      @Override
      public int compareTo(Object other) {
         return compareVersions((Version) other);
      }
   }

   /**
    * Serializable value implementation of {@link ScriptLangSpec}.
    */
   private static class LangSpec implements ScriptLangSpec, Serializable {
      private static final long serialVersionUID = 1L;

      final String m_name;
      final String m_extension;
      final String m_versionRange;

      LangSpec(String name, String versionRange, String extension) {
         m_name = name;
         m_versionRange = versionRange;
         m_extension = extension;
      }

      @Override
      public String getName() {
         return m_name;
      }

      @Override
      public String getVersionRange() {
         return m_versionRange;
      }

      @Override
      public String getExtension() {
         return m_extension;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((m_extension == null) ? 0 : m_extension.hashCode());
         result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
         result = prime * result + ((m_versionRange == null) ? 0 : m_versionRange.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object p_obj) {
         // Any ScriptLangSpec with equal fields compares equal, not only LangSpec; other
         // implementations may not return the same hash code.
         if (p_obj instanceof ScriptLangSpec) {
            ScriptLangSpec other = (ScriptLangSpec) p_obj;
            return
               (   equalsNullSafe(m_name, other.getName())
               &&  equalsNullSafe(m_versionRange, other.getVersionRange())
               &&  equalsNullSafe(m_extension, other.getExtension())
               );
         }
         return false;
      }

      /**
       * Two nulls are equal; a null and a non-null value are not.
       */
      private static boolean equalsNullSafe(Object obj1, Object obj2) {
         if (obj1 == null) {
            if (obj1 == obj2) {
               return true;
            }
         }
         else {
            return obj1.equals(obj2);
         }
         return false;
      }
   }

   // Constants
   public static final ScriptLangSpec JS_LANG_SPEC = new LangSpec("ECMAScript", "[1.0.0,2.0.0)", "js");

   // Constructors
   private ScriptSpecs() {
   }

   // Public static methods

   /**
    * Creates a new language spec.
    *
    * @param langName the language name
    * @param versionRange the version range
    * @param extension the script file extension
    */
   public static ScriptLangSpec newLangSpec(String langName, String versionRange, String extension) {
      // One of name or extension is needed, since matching works on either; the version range may
      // be null, which accepts every version.
      if (langName == null && extension == null) {
         throw new IllegalArgumentException("Parameters 'name' and 'extension' cannot both be null");
      }
      return new LangSpec(langName, versionRange, extension);
   }

   /**
    * Tests if the given script engine factory matches the given language spec.
    *
    * @param factory the script engine factory
    * @param langSpec the language spec
    * @return boolean
    */
   public static boolean matchesSpec(ScriptEngineFactory factory, ScriptLangSpec langSpec) {
      if (factory == null) {
         throw new NullPointerException("Parameter 'factory' cannot be null");
      }
      if (langSpec == null) {
         throw new NullPointerException("Parameter 'langSpec' cannot be null");
      }

      // Matches if name or extension matches and version in range, if given
      String name = factory.getLanguageName();
      List extensions = factory.getExtensions();
      boolean result = false;
      // Either the language name or a file extension is enough to match; the version check then
      // applies in both cases.
      if (name.equals(langSpec.getName()) || extensions.contains(langSpec.getExtension())) {
         String versionRange = langSpec.getVersionRange();
         // The factory must report a non-null language name and version, or this throws
         // NullPointerException.
         String version = factory.getLanguageVersion().trim();
         result = matchesVersionRange(versionRange, version);
      }
      return result;
   }

   // Private static methods

   /**
    * Method that tests if the specified 'p_version' string value matches the given 'p_versionRange' parameter.
    *
    * @param p_versionRange the version range
    * @param p_version the version to test against
    * @return boolean
    */
   private static boolean matchesVersionRange(String p_versionRange, String p_version) {
      boolean result = true; // No version range => no constraint => all versions match (the null range case)
      if (p_versionRange != null) {
         Version language;
         try {
            language = new Version(p_version);
         }
         catch (Exception e) {
            // An unparseable engine version counts as a non-match rather than an error.
            return false; // The version is not valid (cannot be parsed)
         }
         // Test if the current version would fall in the version range
         // A version range is a interval of versions, represented as "[from version, to version["
         // For example "[1.7.0,1.8.0["
         int comma = p_versionRange.indexOf(',');
         int last = p_versionRange.length() - 1;
         // The range string must hold a comma with one bracket character on each side, or
         // substring throws; a malformed bound also throws here, unlike the language version
         // above.
         Version from = new Version(p_versionRange.substring(1, comma));
         Version to = new Version(p_versionRange.substring(comma + 1, last));
         // A leading '[' includes the lower bound (compare result 0 or 1 passes); any other
         // character excludes it, so only 1 passes.
         int fromOffset = p_versionRange.charAt(0) == '[' ? 0 : 1;
         // A trailing ']' includes the upper bound; any other character, such as ')' or '[',
         // excludes it, so only -1 passes. For example, "[1.0.0,2.0.0)" accepts 1.9 but rejects
         // 2.0.0.
         int toOffset = p_versionRange.charAt(last) == ']' ? 0 : -1;
         result =
            language.compareVersions(from) >= fromOffset && language.compareVersions(to) <= toOffset;
      }
      return result;
   }
}
