import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads and caches packaged resources and localized strings.
 */
public final class Resources {
  private Resources() {}

  private static int[] offsets;

  private static String[] locales;

  private static String streamName;

  private static DataInputStream stream;

  private static DataInputStream stringStream;

  /**
   * -2 means the position of stream is unknown, so the next loadBytes reopens the file instead of
   * skipping forward on it.
   */
  private static int streamPos = -2;

  /**
   * -2 means stringStream is not positioned at the start of a known string, so the next lookup
   * reopens the locale file.
   */
  private static int nextStringIndex = -2;

  private static int[] stringOffsets;

  private static Image[] images;
  
  private static String[] strings;
  
  private static byte[][] blobs;
  
  private static int currentLocale = 0;
  
  private static Resources instance;
  
  /**
   * Initializes the resource manager. Must be called before other operations can be performed.
   */
  public static final void init() {
    if (instance == null) {
	    instance = new Resources();
    }
    // Attempt to read general resources
    try {
      // Read the offsets
      streamName = "r" + 0;
      InputStream in = instance.getClass().getResourceAsStream(streamName);
      stream = new DataInputStream(in);
      // 97 entries: images 0-86, blobs 87-95, then from index 96 the end offset of each "r<n>"
      // file. Reading them leaves the stream at 97 * 4 = 388 bytes.
      offsets = new int[97];
      for (int i = 0; i < offsets.length; i++) {
        offsets[i] = stream.readInt();
      }
      streamPos = offsets.length * 4;
      images = new Image[87];
	  // Packed resources are read in increasing index order so each loadBytes can skip forward on
	  // the already open stream.
	  for (int k = 0; k < 87; k++) {
		if (offsets[k] >= 0) {
			images[k] = loadImage(k);
		}
	  }
	  
	  blobs = new byte[9][];
	  for (int k = 87; k < 96; k++) {
		if (offsets[k] >= 0) {
			  blobs[k - 87] = loadBytes(k);
		}
	  }
      
      // Load the resources with negative offsets, which are stored
      // outside the main resource file.
      for (int k = 0; k < 87; k++) {
        if (offsets[k] < 0) {
          // The high bit selects the separate file named by the bare index; its offset entry holds
          // the size negated.
          images[k] = loadImage(k | 0x80000000);
        }
      }
	  for (int k = 0; k < 9; k++) {
		  if (offsets[k + 87] < 0) {
			  blobs[k] = loadBytes((k + 87) | 0x80000000);
		  }
	  }
      

      // Allocate the string tables and load the default locale
      nextStringIndex = -2;
      strings = new String[162];
      stringOffsets = new int[162];
      loadLocale(Services.getSetting(2));
    } catch (Exception e) {
    }
  }

  /**
   * Loads the bytes of the specified resource.
   *
   * Sequential reads from the same resource file reuse the open stream so that
   * slow IO operations are avoided.
   *
   * @param resId the id of the resource to load
   */
  public static final byte[] loadBytes(final int resId) {
    byte[] ret = null;
    if (resId != -1) {
	  if (((resId & 0x7fff) >= 87)
	     && (blobs[(resId & 0x7fff) - 87] != null)) {
		ret = blobs[(resId & 0x7fff) - 87];
	  } else {
        try {
          // Id layout: bits 0-14 index offsets, bits 16-30 pick file "r<n>", bit 31 marks a
          // separately stored resource.
          int resourceIndex = (resId & 0x7fffffff) >> 16;
          DataInputStream in;
          // The open stream is reused only when it belongs to the same packed file and the target
          // lies at or after the current position, because a stream can only skip forward.
          if (streamPos != -2 &&
            offsets[resId & 0x7fff] >= streamPos &&
            streamName.equals("r" + resourceIndex) &&
            (resId & 0x80000000) == 0) {
            stream.skipBytes(offsets[resId & 0x7fff] - streamPos);
            in = stream;
          } else {
            if (stream != null) {
              stream.close();
              stream = null;
            }
            streamName = "r" + resourceIndex;
            in = openData(resId);
          }
          ret = new byte[getSize(resId)];
          in.readFully(ret);
          // The main resource stream is kept open for further reads;
          // streams of separately stored resources are closed.
          if ((resId & 0x80000000) == 0) {
            // Records where the stream now stands so the next sequential read skips only the gap.
            streamPos = offsets[resId & 0x7fff] + ret.length;
            stream = in;
          } else {
            streamPos = -2;
            in.close();
          }
        } catch (Exception e) { }
      }
    }
    return ret;
  }
  
  /**
   * Opens a DataInputStream to read the specified resource.
   *
   * @param resId the id of the resource to read
   * @returns an open DataInputStream for the resource, or null if there was an error
   */
  public static final DataInputStream openData(final int resId) {
    DataInputStream in = null;
    if (resId != -1) {
      try {
        if (((resId & 0x7fff) >= 87) &&
               (blobs[(resId & 0x7fff) - 87] != null)) {
          in = new DataInputStream(new ByteArrayInputStream(
        		  blobs[(resId & 0x7fff) - 87]));
        }
        if (in == null) {
          String filename;
          if ((resId & 0x80000000) != 0) {
            filename = "" + (resId & 0x7fff);
          } else {
            int resourceIndex = (resId & 0x7fffffff) >> 16;
            filename = "r" + resourceIndex;
          }
          InputStream s = instance.getClass().getResourceAsStream(filename);
          in = new DataInputStream(s);
          if ((resId & 0x80000000) == 0) {
            in.skipBytes(offsets[resId & 0x7fff]);
          }
        }
      } catch (Exception e) { }
    }
    // A stream handed to the caller may be read further, so no position can be trusted afterwards.
    streamPos = -2;
    return in;
  }
  
  /**
   * Loads the image of the specified resource. A cached image is returned if
   * present; otherwise the bytes from {@link loadBytes(int)} are decoded.
   *
   * @param resId the id of the resource to load
   * @returns the new Image object
   */
  public static final Image loadImage(final int resId) {
	Image img = null;
    if (resId != -1) {
      img = images[resId & 0x7fff];
      if (img == null) {
        byte[] b = loadBytes(resId);
        try {
          img = Image.createImage(b, 0, b.length);
        } catch (Exception e) { }
      }
    }
    return img;
  }
  
  /**
   * Determines the size of the specified resource, as if it were a file on disk.
   *
   * @param resId the id of the resource
   */
  public static final int getSize(final int resId) {
    int ret = 0;
    if (resId != -1) {
      int index = resId & 0x7fff;
    	  if ((resId & 0x80000000) == 0) {
          // Separately stored entries are skipped. Example: offsets 1000, -200, 1500 give the
          // resource at 1000 a size of 500.
          int nextNonDeletedIndex = index + 1;
          while (offsets[nextNonDeletedIndex] < 0) {
            nextNonDeletedIndex++;
          }
          // A next offset that is not larger is taken as the start of another file, so the file's
          // end offset is used instead.
          if (nextNonDeletedIndex < 96 &&
            offsets[nextNonDeletedIndex] > offsets[index]) {
            ret = offsets[nextNonDeletedIndex] - offsets[index];
          } else {
            // Otherwise the resource runs up to the end offset stored
            // for its resource file
            ret = offsets[96 +
              ((resId & 0x7fffffff) >> 16)] - offsets[index];
          }
    	  } else {
		  // Example: an entry of -1200 means 1200 bytes.
		  ret = -offsets[index];
      }
    }
    return ret;
  }

  public static final void flush() {
	try {
      if (stream != null) {
        streamPos = -2;
        stream.close();
        stream = null;
      }
      if (stringStream != null) {
        nextStringIndex = -2;
        stringStream.close();
        stringStream = null;
      }
    } catch (Exception e) { }
  }

  /**
   * Returns the names of the locales packaged with the app.
   *
   * @returns the list of locale names
   */
  public static final String[] getLocales() {
	  if (locales == null) {

		Vector list = new Vector();
	    try {
	      InputStream in;
	      int i = 0;
	      while ((in = instance.getClass().getResourceAsStream("l" + i)) != null) {
	        if (stringStream != null) {
	          stringStream.close();
	        }
	        stringStream = new DataInputStream(in);
	        // Skip the locale code
	        stringStream.skipBytes(7);
	        list.addElement(stringStream.readUTF());
	        stringStream.close();
	        stringStream = null;
	        i++;
	      }
	    } catch (IOException exc) { }
		
	    locales = new String[list.size()];
	    for (int i = 0; i < locales.length; i++) {
	      locales[i] = (String) list.elementAt(i);
	    }
	    // getLocales replaced stringStream, so string reads must reopen the locale file.
	    nextStringIndex = -2;
	  } 
	
	return locales;
  }
  
  /**
   * Attempts to find a locale that matches the current locale setting. If a match
   * is not found, returns -1.
   *
   * @returns the locale number of a matching locale
   */
  public static final int findLocale() {
  	int localeMatch = -1;
	try {
      String newLocale = System.getProperty("microedition.locale");
      if (newLocale != null) {
        InputStream in;
        int i = 0;
        while ((in = instance.getClass().getResourceAsStream("l" + i)) != null) {
          if (stringStream != null) {
            stringStream.close();
          }
          stringStream = new DataInputStream(in);
          String locale = stringStream.readUTF();
          stringStream.close();
          stringStream = null;
          // Only the first two characters, the language, are compared; the first file that matches
          // wins.
          if (locale.substring(0, 2).equals(newLocale.substring(0, 2))) {
            localeMatch = i;
            break;
          }
          i++;
        }
      }
      nextStringIndex = -2;
    } catch (Exception e) { }
    return localeMatch;
  }

  /**
   * Loads the list of strings and their offsets for the specified locale.
   *
   * @param localeNumber the number of the locale to load
   */
  public static final void loadLocale(final int localeNumber) {
	try {
      InputStream in = instance.getClass().getResourceAsStream("l" + localeNumber);
      if (in == null) {
        return;
      }
      if (stringStream != null) {
        stringStream.close();
      }
      stringStream = new DataInputStream(in);
      // Skip the locale code
      stringStream.skipBytes(7);
      // Skip the locale name
      stringStream.readUTF();
      for (int i = 0; i < stringOffsets.length; i++) {
        stringOffsets[i] = stringStream.readInt();
      }
      for (int i = 0; i < strings.length; i++) {
	    strings[i] = stringStream.readUTF();
      }
      // The stream now stands past all strings, so no sequential skip may rely on it.
      nextStringIndex = -2;
      currentLocale = localeNumber;
    } catch (Exception e) { }
  }

  private static String replaceFirst(String s, String s1, String s2) {
    String tmp = s;
    int i;
    // Only the first occurrence is replaced; the string is returned unchanged if s1 is absent.
    if ((i = tmp.indexOf(s1)) >= 0) {
      tmp = tmp.substring(0, i) + s2 +
        tmp.substring(i + s1.length());
    }
    return tmp;
  }

  /**
   * Returns the string at the specified index.
   *
   * @param i the index of the string to return
   * @returns the matching string
   */
  public static synchronized final String getText(int i) {
    return formatText(i, null);
  }
  public static synchronized final String formatText(int i,
        String[] s) {
    String tmp = null;
    if (i != -1) {
      try {
        tmp = strings[i];
        if (tmp == null) {
          // stringOffsets are absolute within the locale file, so the gap from the string that
          // follows the last one read is skipped. This needs offsets in increasing order.
          if (nextStringIndex != -2 && i >= nextStringIndex) {
            stringStream.skipBytes(stringOffsets[i] -
              stringOffsets[nextStringIndex]);
          } else {
            if (stringStream != null) {
              stringStream.close();
              stringStream = null;
            }
            InputStream in =
              instance.getClass().getResourceAsStream("l" + currentLocale);
            stringStream = new DataInputStream(in);
            stringStream.skipBytes(stringOffsets[i]);
          }
          tmp = stringStream.readUTF();
          // 161 is the last string index; after it there is no next string to continue from.
          if (i < 161) {
            nextStringIndex = i + 1;
          } else {
            nextStringIndex = -2;
          }
          strings[i] = tmp;
        }
        // One argument replaces "%U"; several replace "%0U", "%1U", and so on. Example: "Score %0U
        // of %1U" with {"3", "5"} gives "Score 3 of 5".
        if (s != null) {
          if (s.length == 1) {
            tmp = replaceFirst(tmp, "%U", s[0]);
          } else {
            for (int j = 0; j < s.length; j++) {
              tmp = replaceFirst(tmp, "%" + j + "U", s[j]);
            }
          }
        }
      } catch (Exception e) { }
    }
    return tmp;
  }
  
}
