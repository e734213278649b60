package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * With two languages in /langs.utf8, the first start asks for one, loads its text file and saves
 * the choice; the options change it again. The language files are made here from the game's own
 * text file and reach the MIDlet through MicroEmulator's --appclasspath.
 */
public class LanguageTest {

    /**
     * FileOutputStream truncates, so files left by an earlier run are replaced whole.
     */
    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /**
     * String 0 of the loaded text file: the caption the two languages differ in.
     */
    private static String caption() throws Exception {
        return new String((char[]) call(screen, "getPageText", 0));
    }

    @Test
    public void theChosenLanguageIsLoadedSavedAndChangedInTheOptions() throws Exception {
        File dir = new File("target/langs");
        dir.mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream langs = new DataOutputStream(bytes);
        // 4 matches the four writeUTF strings that follow.
        langs.writeShort(4);
        langs.writeUTF("One");
        langs.writeUTF("aa");
        langs.writeUTF("Two");
        langs.writeUTF("bb");
        write(new File(dir, "langs.utf8"), bytes.toByteArray());
        // ISO-8859-1 maps each byte to one char and back, so every byte outside the replaced
        // caption is written back unchanged, whatever the file's encoding.
        String text = new String(Files.readAllBytes(new File("target/classes/text_.utf8").toPath()), "ISO-8859-1");
        write(new File(dir, "text_aa.utf8"), text.getBytes("ISO-8859-1"));
        // the second language differs in its loading caption, string 0
        write(new File(dir, "text_bb.utf8"), text.replaceFirst("Loading", "Laden..").getBytes("ISO-8859-1"));

        // Puts target/langs on the MIDlet's class path next to the game classes, so the MIDlet can
        // find langs.utf8 and the two text files.
        startWith("--appclasspath", "target/langs:target/classes",
                "unnamed.DefaultView", "--propertiesjad", "src/test/resources/offline.jad");
        waitForMenu(0, 20000);
        assertEquals("One | Two | ", text());
        // DOWN then FIRE picks the second language, index 1.
        press(DOWN);
        press(FIRE);
        waitForMenu(1, 20000);
        assertEquals(1, ((Integer) get(screen, "langIndex")).intValue());
        assertEquals("Laden..", caption());
        byte[] slotB = (byte[]) call(game("PersistentState"), "readRecordStore", "b");
        // Byte 4 of record "b" holds the saved language index.
        assertEquals(1, slotB[4]);

        toMainMenu();
        // Options is the third main-menu entry, two DOWNs below Play.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForMenu(11, 3000);
        assertEquals("Language | Sound: off | Reset progress | ", text());
        // FIRE on menu 26 switches back to language 0, as the asserts below check.
        press(FIRE);
        waitForMenu(26, 3000);
        press(FIRE);
        waitForMenu(11, 20000);
        assertEquals(0, ((Integer) get(screen, "langIndex")).intValue());
        assertEquals("Loading", caption());
    }
}
