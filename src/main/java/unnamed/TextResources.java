/*
 * Loads localized text pages and the list of available languages. loadLanguages fills the language
 * names and two-character codes from /langs.utf8. loadPage uses those codes, with langIndex, to
 * pick which text file to read, and falls back to "/text_.utf8" when no codes were loaded.
 * getPageText reads from pages that loadPage has already filled.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Manages paged text resources: a table of page-indexed string arrays
 * loaded from /text_XX.utf8 files (where XX is a language code), and the
 * list of available languages read from /langs.utf8.
 */
public abstract class TextResources extends GameSession
{
   public int langIndex;

   private char[][][] pages;
   private char[] langCodes;
   private char[][] langNames;

   public final void clearPage(int pageIndex)
   {
      pages[pageIndex] = null;
   }

   public final void loadPage(int pageIndex)
   {
      String fnam;
      if (langCodes != null)
      {
         // A langIndex of -1 means no language is chosen yet, so the first code is used. Each code
         // is two chars at offset 2*l, so l = 1 reads chars 2 and 3.
         int l = langIndex == -1 ? 0 : langIndex;
         fnam = "/text_" + new String(langCodes, 2 * l, 2) + ".utf8";
      }
      else
      {
         fnam = "/text_.utf8";
      }
      char[][] page = loadStrings(fnam, pageIndex);

      // The page table is created lazily on the first load, sized by getPageCount().
      if (pages == null)
         pages = new char[getPageCount()][][];

      pages[pageIndex] = page;
   }

   public final char[] getPageText(int index)
   {
      // The upper 16 bits of index pick the page, so 0x30005 reads from page 3, which loadPage
      // must already have filled.
      return getString(index, pages[index >>> 16]);
   }

   public final void setLanguage(int i)
   {
      langIndex = i;

      if (i != -1 && langCodes != null)
         LanguageSelector.select(AppMidlet.getInstance(),
               new String(langCodes, 2 * i, 2));
      else
         LanguageSelector.select(AppMidlet.getInstance());
   }

   public final void loadLanguages()
   {
      try
      {
         DataInputStream dis = ResourceLoader.openResource("/langs.utf8");

         try
         {
            short n = dis.readShort();
            // The leading short counts code chars at two per language, so n = 6 gives three names.
            langNames = new char[n / 2][];
            langCodes = new char[n];

            for (int iix = 0; iix < langNames.length; iix++)
            {
               langNames[iix] = dis.readUTF().toCharArray();
               char[] code = dis.readUTF().toCharArray();
               System.arraycopy(code, 0, langCodes, iix * 2, 2);
            }
         }
         finally
         {
            dis.close();
         }
      }
      catch (Exception ex)
      {
      }
   }

   public final boolean hasMultipleLanguages()
   {
      return langNames != null && langNames.length > 1;
   }

   public final boolean isLocalized()
   {
      return hasMultipleLanguages() && playMode != 2;
   }

   public final char[] getLanguageName(int i)
   {
      return langNames[i];
   }

   public final int getLanguageCount()
   {
      // Reports one language when no list was loaded.
      return langNames == null ? 1 : langNames.length;
   }
}
