import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 *  Settings, flags, the current menu node and record stores, shared by the framework and the game.
 */
public final class Services {

    // highlighted item of the current menu
    public static int selection;

    // set before a message box is painted over a run, so its page state is shown
    public static boolean showState;

    // settings kept in the record store "Settings"
    private static int[] settings = new int[16];

    private static int[] flags = new int[8];

    // current menu node
    private static int node;

    private static GameMIDlet midlet;

    // record store written by closeStore
    private static String storeName;
    private static ByteArrayOutputStream storeBuffer;

    private Services() {
    }

    /**
     *  Loads the settings of a MIDlet.
     */
    static void loadSettings(GameMIDlet owner) {
        midlet = owner;

        try {
            DataInputStream dis = openReader("Settings");

            for (int i = 0; i < settings.length; i++) {
                settings[i] = dis.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     *  Saves the settings.
     */
    static void saveSettings() {
        try {
            DataOutputStream dos = openWriter("Settings");

            for (int i = 0; i < settings.length; i++) {
                dos.writeInt(settings[i]);
            }

            closeStore();
        } catch (Exception e) {
        }
    }

    public static int getSetting(int index) {
        return settings[index];
    }

    /**
     *  Changes a setting; a changed value is saved at once.
     */
    public static void setSetting(int index, int value) {
        if (settings[index] != value) {
            settings[index] = value;
            saveSettings();
        }
    }

    static int getFlag(int index) {
        return flags[index];
    }

    public static void setFlag(int index, int value) {
        flags[index] = value;
    }

    public static void setScene(int id) {
        node = id;
    }

    public static int getCommandId() {
        return node;
    }

    /**
     *  Opens the record of a record store for reading.
     * @throws IOException when the store or its record is missing or empty.
     */
    public static DataInputStream openReader(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);

        try {
            byte[] data = store.getRecord(1);

            if (data == null || data.length == 0) {
                throw new IOException(name);
            }

            return new DataInputStream(new ByteArrayInputStream(data));
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     *  Starts writing the record of a record store; closeStore writes it.
     */
    public static DataOutputStream openWriter(String name) {
        storeName = name;
        storeBuffer = new ByteArrayOutputStream();

        return new DataOutputStream(storeBuffer);
    }

    /**
     *  Writes the record started by openWriter.
     */
    public static void closeStore() {
        if (storeBuffer == null) {
            return;
        }

        byte[] data = storeBuffer.toByteArray();
        storeBuffer = null;

        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     *  Saves the settings and ends the MIDlet.
     */
    public static void exitApp(int code) {
        saveSettings();
        midlet.stop();
        midlet.notifyDestroyed();
    }
}
