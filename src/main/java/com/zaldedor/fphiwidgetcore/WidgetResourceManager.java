package com.zaldedor.fphiwidgetcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import o.LocaleIdTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Widget Resource Manager
 */
public class WidgetResourceManager {

    /**
     * Application Context
     */
    private Context _context;

    /**
     * Opened resources zip file
     */
    private ZipFile _resourcesFile;

    /**
     * Widget XML Document
     */
    private Document _XMLDoc;

    /**
     * Widget XML Document (l10n)
     */
    private Document _XMLL10n;

    /**
     * Locale (ie: es_ES)
     */
    private String _locale;

    /**
     * Language (ie: es)
     */
    private String _language;

    /**
     * Cache for widget settings
     */
    private HashMap<String, String> _widgetSetup;

    /**
     * Available translations
     */
    private HashMap<String, String> _widgetAvailableTranslations;

    /**
     * Cache for widget bitmap images
     */
    private HashMap<String, Bitmap> _widgetBitmaps;

    /**
     * Cache for widget fonts
     */
    private HashMap<String, Typeface> _widgetFonts;

    /**
     * Cache for widget videos
     */
    private HashMap<String, String> _widgetVideos;

    /**
     * Random object
     */
    private Random _rnd = new Random();

    /**
     * Resource path
     */
    private String _resourcePath;

    /**
     * Input stream (file)
     */
    private InputStream _is = null;

    /**
     * Widget's DPI
     *
     * This is the main value.
     */
    private int _DPI;

    /**
     * Widget's DPI for resources (fonts and videos)
     *
     * Always getClosestDPIAvailable(0), the lowest DPI available
     */
    private int _DPIResources;

    /**
     * List of DPIs
     */
    private int[] _DPIs = new int[20];  // assume maximum 20 DPI groups


    /**
     * User Forced Language
     */
    private String _forcedLanguage = "";


    /**
     * Resolved language code
     */
    private String _resolved_language = "";


    private static byte[] encodedBytes = {76,-126,-104,-1,-5,-2,5,-9,3,-16,64,-72,-5,-2,5,-9,3,-16,65,-49,-4,-1,-7,78,-72,-5,-2,
            -16,7,-9,-9,3,67,-11,-59,1,-6,-6,-15,4,-5,56,-78,10,1,-7,-2,-19,67};
    public static final int BYTE_SEED = 110 + 64; // = 174

    // decode a string from encodedBytes into strArray[0]
    // bytes are read from an index based on start; shift sets the length and seed the first value
    private static void decodeString(int start, short shift, short seed, Object[] strArray){
        // Each output byte is the previous one minus the next table entry minus 4, so changing one
        // table entry shifts every later byte of any string read across it.
        byte[] key = WidgetResourceManager.encodedBytes;
        // Output length grows by 3 per unit of shift; shift 2 gives 22 bytes, shift 5 gives 31.
        int decLength = shift * 3 + 16;
        // The first table entry read is key[start + 5] and the last is key[start + 3 + decLength];
        // both must lie inside encodedBytes.
        int kb = start + 4;
        int val = 115 - seed * 2;
        byte[] decBytes = new byte[decLength];
        int i = -1;
        int end = decLength - 1;
        if(null == key){
            val = end - val - 4;
        }
        while(true) {
            i++;
            kb++;
            decBytes[i] = (byte) val;
            if(i == end)
                break;
            val = val - key[kb] - 4;
        }
        // The hibyte constructor maps each byte to a char from 0 to 255 with high byte 0, so no
        // charset lookup is involved.
        strArray[0] = new String(decBytes, 0);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the declared return
        // type lets callers write "throw sneakyThrow(x)" to end a branch.
        throw (T) thrown;
    }

    /**
     * Constructor
     *
     * @param resourcesPath Asset path of the resources file
     * @param forceLanguage Forced Language (empty string to not force)
     * @param context Application context
     */
    public WidgetResourceManager(String resourcesPath, String forceLanguage, Context context) {

        // Order matters: the context must be set before getFileFromAssets uses the cache dir, and
        // the maps and the -1 fill must be ready before GetAllResources.
        _context = context;

        _resourcePath = resourcesPath;

        // Open file
        _resourcesFile = getFileFromAssets(resourcesPath);

        // Get current locale (language-country)
        Locale current_locale = Locale.getDefault();
        // Locale.toString() gives the "es_ES" form, which is matched against translation keys
        // before the bare language.
        _locale = current_locale.toString();
        // Get only the language
        _language = current_locale.getLanguage();

        // Null or "" means no language is forced.
        _forcedLanguage = forceLanguage;


        // Init cache maps
        _widgetSetup = new HashMap<>();
        _widgetAvailableTranslations = new HashMap<>();
        _widgetBitmaps = new HashMap<>();
        _widgetFonts = new HashMap<>();
        _widgetVideos = new HashMap<>();

        // -1 marks an unused slot; every DPI search skips entries that are not positive.
        Arrays.fill(_DPIs, -1);

        // Get all resources from the file
        GetAllResources();
    }


    //
    // getFileFromAssets (ASSET->FILE->ZIP)
    //
    //Copy the resources file from assets to the cache dir and open it as a zip
    private ZipFile getFileFromAssets(String fileName){
        byte shift = (byte) (encodedBytes[35] - 1);
        Object[] decoded = new Object[1];
        decodeString(29, shift, (byte) (shift | 0x22), decoded);
        File file = new File(_context.getCacheDir() + (String) decoded[0] + fileName);
        ZipFile xmlFile = null;
        try {
            InputStream is;
            try {
                // Open the asset as a stream
                Class<?> loader = (Class<?>) LocaleIdTokenizer.read(23, (char) 0, 0);
                is = (InputStream) loader.getMethod("write", AssetManager.class, String.class).invoke(null, _context.getAssets(), fileName);
            } catch (Throwable x) {
                // Reflective invoke wraps the callee's exception in InvocationTargetException;
                // rethrowing the cause surfaces the real failure, which the outer catch then wraps
                // in RuntimeException.
                Throwable cause = x.getCause();
                if(cause != null){
                    throw sneakyThrow(cause);
                }else {
                    throw sneakyThrow(x);
                }
            }

            // convert InputStream to byte array
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            //Write the data to actual file
            OutputStream os = new FileOutputStream(file);
            os.write(buffer);
            os.close();

        } catch (Exception ex) {
            // Any failure to open or copy the asset aborts the constructor.
            throw new RuntimeException(ex);
        }

        try {
            // Once the zip is open, deleting its backing file leaves it readable through the open
            // handle until close(), and no copy stays in the cache dir. If opening fails, null is
            // returned and the copy remains.
            xmlFile = new ZipFile(file);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlFile;
    }



    //
    // readWidgetXMLinDOM (STREAM)
    //
    private void readWidgetXMLinDOM(InputStream resIs) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            // parse XML
            Reader reader = new InputStreamReader(resIs, "UTF-8");
            InputSource is = new InputSource(reader);
            // On a parse failure the error is only printed and _XMLDoc keeps its previous value,
            // which is null on first load.
            _XMLDoc = dBuilder.parse(is);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    //
    // readWidgetXMLinDOM (text)
    //
    public void readWidgetXMLinDOM(String xmlAsString) {

        // convert String into InputStream
        InputStream is = new ByteArrayInputStream(xmlAsString.getBytes(Charset.forName("UTF-8")));

        // Replacing the document does not clear _widgetSetup, so paths already looked up keep
        // their old values.
        readWidgetXMLinDOM(is);
    }


    //
    // readLocalizedStringsInDOM (STREAM)
    //
    private void readLocalizedStringsInDOM(InputStream resIs) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();

            // parse XML
            Reader reader = new InputStreamReader(resIs, "UTF-8");
            InputSource is = new InputSource(reader);

            _XMLL10n = dBuilder.parse(is);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //
    // readLocalizedStringsInDOM (text)
    //
    public void readLocalizedStringsInDOM(String xmlAsString) {

        // convert String into InputStream
        InputStream is = new ByteArrayInputStream(xmlAsString.getBytes(Charset.forName("UTF-8")));

        // As with the widget document, translations already cached in _widgetSetup are not
        // refreshed.
        readLocalizedStringsInDOM(is);
    }


    /**
     * Checks if input stream is not null
     *
     * @return true is not null, false if null
     */
    public boolean isInitialized() {
        // _is is assigned only when GetAllResources manages to open the asset.
        return _is != null;
    }


    /**
     * Get closest DPI available in resource pack
     *
     * @param DPI desired DPI
     * @return closest DPI
     */
    private int getClosestDPIAvailable(int DPI) {

        // Ties keep the earlier slot because the comparison is strict. With {160, 320} and a
        // request of 240, both differ by 80 and 160 wins. If no slot is filled, _DPIs[0] (-1) is
        // returned.
        int iClosestIndex = 0;
        int iCurrentDiff;

        int iClosestDiff = Integer.MAX_VALUE;

        for (int i = 0; i < _DPIs.length; i++) {
            if (_DPIs[i] <= 0) {
                continue;
            }
            iCurrentDiff = Math.abs(DPI - _DPIs[i]);
            if (iCurrentDiff < iClosestDiff) {
                iClosestIndex = i;
                iClosestDiff = iCurrentDiff;
            }
        }

        return _DPIs[iClosestIndex];
    }


    /**
     * Get greatest closest DPI available in resource pack
     *
     * @param DPI desired DPI
     * @return greatest closest DPI
     */
    private int getGreatestClosestDPIAvailable(int DPI) {

        // Only densities at or above the request count. If none qualifies, index 0 is returned
        // unchanged, which may be lower than the request.
        int iClosestIndex = 0;
        int iCurrentDiff;

        int iClosestDiff = Integer.MAX_VALUE;

        for (int i = 0; i < _DPIs.length; i++) {
            if (_DPIs[i] <= 0 || _DPIs[i] < DPI) {
                continue;
            }
            iCurrentDiff = Math.abs(DPI - _DPIs[i]);
            if (iCurrentDiff < iClosestDiff) {
                iClosestIndex = i;
                iClosestDiff = iCurrentDiff;
            }
        }

        return _DPIs[iClosestIndex];
    }


    /**
     * Translate strings using the localized strings document
     *
     * @param stringCode String to translate
     * @return Widget translation
     */
    public String translate(String stringCode) {

        if (stringCode == null) {
            return null;
        }
        if (stringCode.equals("")) {
            return stringCode;
        }

        // The l10n lookup shares the _widgetSetup cache with the widget document. Both are keyed
        // by path only, so a path already cached from one document is answered from the cache for
        // the other.
        String stringAux = getValueFromPath(_XMLL10n, stringCode);

        if (stringAux == null)
            return stringCode;

        return stringAux;
    }

    /**
     * ("a", "b", "c") gives "a/b/c". An empty id gives "a//c", which split keeps as three
     * components.
     */
    private String createPath(String category, String id, String field) {

        StringBuilder sb = new StringBuilder();
        sb.append(category);
        sb.append("/");
        sb.append(id);
        sb.append("/");
        sb.append(field);
        return sb.toString();
    }

    private String getValueFromPath(Document doc, String path) {

        // A cached null cannot be told apart from an absent key, so misses are looked up in the
        // DOM again each time.
        String cacheValue = _widgetSetup.get(path);
        if (cacheValue != null) {
            return cacheValue;
        }

        String[] components = path.split("/");

        if (components.length == 0) {
            return "";
        }

        // this an attribute:
        // zaldedor-widget-conf/@<atributte>
        if (components[0].equals("config")) {

            NodeList node_list = doc.getElementsByTagName("zaldedor-widget-conf");

            NamedNodeMap named_node_map = node_list.item(0).getAttributes();
            Node node = named_node_map.getNamedItem(components[2]);

            if (node != null) {

                String value =  node.getNodeValue();

                // Store in cache
                _widgetSetup.put(path, value);

                return value;
            }

            return null;
        }

        Node node = doc.getElementById(components[0]);

        if (node == null) {
            _widgetSetup.put(path, null);
            Log.e("ResourceManager", "Error in path '" + path + "'");
            return null;
        }

        // A single-component path returns all text beneath the element.
        if (components.length == 1) {

            String value = node.getTextContent();
            _widgetSetup.put(path, value);

            return value;
        }

        // Get direct childs from id node
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node new_node = nl.item(i);

            // Look for specific item
            if(!new_node.hasAttributes()){
                continue;
            }

            // Every direct child that has attributes must carry an "id" attribute for this
            // comparison.
            if (new_node.getAttributes().getNamedItem("id").getNodeValue().equals(components[1])) {

                String value;
                // A matching child without the requested attribute yields null, which is not
                // cached.
                try {
                    value = new_node.getAttributes().getNamedItem(components[2]).getNodeValue();
                }catch (Exception e){
                    return null;
                }

                // Store in cache
                _widgetSetup.put(path, value);

                return value;
            }
        }

        // Store null in cache
        _widgetSetup.put(path, null);

        return null;
    }


    //
    // GET CONTENT_TYPE
    // <ContentType>
    //
    public String getNodeType(String category, String id) {

        String path = createPath(category, id, "content_type");
        return getValueFromPath(_XMLDoc, path);
    }


    /**
     * Get Widget Setup Color (ie: toolbar color)
     *
     * @param category
     * @param id
     * @param field
     * @return color as int (magenta if missing or malformed)
     */
    public int getSetupColor(String category, String id, String field) {

        int valueColor = 0xFFFF00FF; // color by default (MAGENTA - Error)

        String path = createPath(category, id, field);
        String value = getValueFromPath(_XMLDoc, path);

        // Only "#RRGGBB" (7 chars) and "#RRGGBBAA" (9 chars) are accepted; anything else, or a
        // missing value, returns magenta.
        if (value == null || (value.length() != 7 && value.length() != 9)) {
            return valueColor;
        }

        // Move alpha from the end (#RRGGBBAA) to the front (#AARRGGBB) for Android
        if(value.length() > 7 ){
            // "#11223380" becomes "#80112233".
            value = "#" + value.substring(7, 9) + value.substring(1, 7);
        }

        // Convert String Color #FFFFFF to Int
        valueColor = Color.parseColor(value);

        return valueColor;
    }


    /**
     * Get Widget Setup ResourceID
     *
     * Note: Recommended use before getImage method
     *
     * @param category
     * @param id
     * @param field
     * @return ResourceID
     */
    public String getResourceId(String category, String id, String field) {
        String path = createPath(category, id, field);
        return getValueFromPath(_XMLDoc, path);
    }


    /**
     * An attribute that is present but empty still counts as present.
     */
    public boolean isAttribute(String category, String id, String field) {
        String path = createPath(category, id, field);

        return (getValueFromPath(_XMLDoc, path) != null);
    }


    /**
     * Get Widget Setup TextID
     *
     * Note: Recommended use before translate method
     *
     * @param category
     * @param id
     * @param field
     * @return TextID
     */
    public String getTextId(String category, String id, String field) {
        String path = createPath(category, id, field);
        return getValueFromPath(_XMLDoc, path);
    }


    /**
     * Get Widget Setup String
     *
     * @param category
     * @param id
     * @param field
     * @return value as string
     */
    public String getString(String category, String id, String field) {
        String path = createPath(category, id, field);
        return getValueFromPath(_XMLDoc, path);
    }



    /**
     * Get Widget Version
     *
     */
    public int getVersion() {
        // "config//version" splits into {"config", "", "version"}, so the middle id is empty and
        // ignored.
        String path = createPath("config", "", "version");
        String sver = getValueFromPath(_XMLDoc, path);

        // String expected (1.45 for example).

        String[] components = sver.split("\\.");
        if(components.length == 2){
            // "1.45" gives 1 * 100 + 45 = 145, and "1.5" gives 105, so minor parts of 100 or more
            // overlap the next major.
            return Integer.parseInt(components[0])*100 + Integer.parseInt(components[1]);
        }

        Log.e("ResourceManager", "Error in version number");

        // Any value without exactly one dot is reported as 100.
        return 100;
    }


    /**
     * Get Widget Setup as Float
     *
     * @param category
     * @param id
     * @param field
     * @return value as float
     */
    public float getFloat(String category, String id, String field) {
        String path = createPath(category, id, field);
        // A missing value makes Float.parseFloat throw; getFloatOrDefault covers optional fields.
        return Float.parseFloat(getValueFromPath(_XMLDoc, path));
    }


    /**
     * Get widget setup as float or default value
     *
     * @param category
     * @param id
     * @param field
     * @param defaultValue
     * @return value
     */
    public float getFloatOrDefault(String category, String id, String field, float defaultValue) {
        String path = createPath(category, id, field);
        String value = getValueFromPath(_XMLDoc, path);

        if (value == null) {
            return defaultValue;
        }
        else {
            // A value that is present but not numeric still throws NumberFormatException.
            return Float.parseFloat(value);
        }
    }


    /**
     * Get widget setup alignment
     *
     * @param category
     * @param id
     * @param field
     * @return [ LEFT(Gravity.LEFT) | RIGHT(Gravity.RIGHT) | CENTER(Gravity.CENTER) ]
     */
    public int getAlign(String category, String id, String field) {
        String path = createPath(category, id, field);
        String value = getValueFromPath(_XMLDoc, path);

        int align;

        // A missing field (null) makes the switch throw; any unknown text is centred.
        switch (value) {
        case "LEFT":
            align = Gravity.LEFT;
            break;
        case "RIGHT":
            align = Gravity.RIGHT;
            break;
        case "CENTER":
            align = Gravity.CENTER;
            break;
        default:
            align = Gravity.CENTER;
            break;
        }

        return align;
    }


    //
    // GET ELEMENTS
    // <FEATURES><FEATURE>
    //
    public List<HashMap<String, Object>> getElements(String category) {

        Node node;
        List<HashMap<String, Object>> aElements = new ArrayList<>();

        // Only element children are listed. Each needs an "id" attribute, while "mode" is
        // optional.
        node = _XMLDoc.getElementById(category);

        for (int i=0; i<node.getChildNodes().getLength(); i++) {

            Node node_aux = node.getChildNodes().item(i);

            if (node_aux.getNodeType() == Node.ELEMENT_NODE) {
                HashMap<String, Object> hm_aux = new HashMap<>();

                hm_aux.put("type", node_aux.getNodeName());
                hm_aux.put("id", node_aux.getAttributes().getNamedItem("id").getNodeValue());
                if (node_aux.getAttributes().getNamedItem("mode") != null) {
                    hm_aux.put("mode", node_aux.getAttributes().getNamedItem("mode").getNodeValue());
                }

                aElements.add(hm_aux);
            }

        }

        return aElements;
    }


    private void GetAllResources() {

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Load Assets file and open as INPUTSTREAM

        try {
            InputStream stream;
            try {
                // Open the asset as a stream
                Class<?> loader = (Class<?>) LocaleIdTokenizer.read(23, (char) 0, 0);
                stream = (InputStream) loader.getMethod("write", AssetManager.class, String.class).invoke(null, _context.getAssets(), _resourcePath);
            } catch (Throwable x) {
                Throwable cause = x.getCause();
                if(cause != null){
                    // Typed as IOException so the catch below takes it. Other throwables pass
                    // through to the caller.
                    throw WidgetResourceManager.<IOException>sneakyThrow(cause);
                }else {
                    throw WidgetResourceManager.<IOException>sneakyThrow(x);
                }
            }
            _is = stream;

        } catch (IOException e) {
            e.printStackTrace();
            // Toast.makeText needs a thread with a Looper, so this constructor is expected on such
            // a thread.
            Toast.makeText(_context, "File '" + _resourcePath + "' not found.", Toast.LENGTH_LONG).show();
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Read widget.xml

        try {
            // If widget.xml cannot be read, _XMLDoc stays null and later lookups on it fail.
            InputStream is = _resourcesFile.getInputStream(_resourcesFile.getEntry("widget.xml"));
            readWidgetXMLinDOM(is);

        } catch (IOException e) {
            e.printStackTrace();
        }


        ////////////////////////////////////////////////////////////////////////////////////////////
        // Store DPI and translations

        int dpiCount = 0;

        // Folders are recorded in zip entry order, and that order decides DPI ties. There are at
        // most 20 slots, so a 21st "dpi/" folder throws ArrayIndexOutOfBoundsException.
        for (Enumeration<? extends ZipEntry> e = _resourcesFile.entries(); e.hasMoreElements(); ) {
            String name = e.nextElement().getName();


            // Check if the string MACOSX is not in the name
            if(!name.contains("__MACOSX"))
            {
                // Look for a resource
                if(name.startsWith("resources/")) {

                    // Look for a DPI folder
                    if (name.endsWith("dpi/")) {

                        // Get DPI value
                        name = name.replace("resources", "").replace("dpi", "").replace("/", "");
                        _DPIs[dpiCount] = Integer.parseInt(name);
                        dpiCount++;
                    }
                }

                byte start = encodedBytes[3];
                byte shift = (byte) (start + 1);
                Object[] decoded = new Object[1];
                decodeString(start, shift, shift, decoded);
                String translationPrefix = (String) decoded[0];

                // Look for available translation files
                if(name.startsWith(translationPrefix) && name.endsWith(".xml")){

                    // The key is the file name with "strings/strings", "xml" and dots removed;
                    // "strings/stringsen_US.xml" gives "en_US", the same form as
                    // Locale.toString().
                    _widgetAvailableTranslations.put( name.replace("strings/strings", "").replace("xml","").replace(".",""), name);
                }
            }
        }



        ////////////////////////////////////////////////////////////////////////////////////////////
        // Get Resources DPI

        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

        int dpi = metrics.densityDpi;

        //Get closest DPI value in current device
        int iClosestDPI = getClosestDPIAvailable(dpi);

        //Get greatest closest DPI value in current device
        int iGreatestClosestDPI = getGreatestClosestDPIAvailable(dpi);

        // Prefers the next higher density when one exists. With {160, 320, 480} and a device at
        // 360, closest is 320 and greatest-closest is 480, so 480 is used. When none is higher,
        // greatest-closest falls back to slot 0 and max keeps the closest.
        _DPI = Math.max(iClosestDPI, iGreatestClosestDPI);

        // A target of 0 selects the lowest available density, so fonts and videos always come from
        // one folder whatever the screen.
        _DPIResources = getClosestDPIAvailable(0);


        //
        // Language Selection Process
        //

        String resolved = "";

        //  1.- Look for an available translation
        //  A forced language is only used if available; otherwise no locale fallback is applied

        if(_forcedLanguage != null && !_forcedLanguage.equals("")){
            // A forced language that has no translation file leaves resolved empty; the device
            // locale is not tried.
            if (_widgetAvailableTranslations.containsKey(_forcedLanguage)) {
                resolved = _forcedLanguage;
            }
        }else if (_widgetAvailableTranslations.containsKey(_locale)) {
            resolved = _locale;
        }else if (_widgetAvailableTranslations.containsKey(_language)) {
            resolved = _language;
        }


        // Read localized strings
        String tl10nFileName = _widgetAvailableTranslations.get(resolved);

        _resolved_language = resolved;

        try {
            InputStream is = _resourcesFile.getInputStream(_resourcesFile.getEntry(tl10nFileName));
            readLocalizedStringsInDOM(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Get Resolved Language
     */
    public String getLanguage(){
        return _resolved_language;
    }


    /**
     * Get Best DPI Available for an Image (Asset)
     *
     * @param file file name of the resource
     */
    private int getBestDPIAvailableForResource(String file){

        // An exact hit at _DPI wins. Otherwise the folder holding the file with the nearest
        // density is chosen, and the reverse scan with a strict comparison lets the later slot win
        // ties.
        String fileName = "resources/" + _DPI + "dpi/" + file;

        if (_resourcesFile.getEntry(fileName) != null) {
            return _DPI;
        }


        int iClosestDiff = Integer.MAX_VALUE;
        int iClosestIndex = -1;

        for (int i = _DPIs.length - 1; i >= 0; i--) {

            if (_DPIs[i] < 0)
                continue;

            fileName = "resources/" + _DPIs[i] + "dpi/" + file;
            if (_resourcesFile.getEntry(fileName) != null) {
                if (Math.abs(_DPIs[i] - _DPI) < iClosestDiff) {
                    iClosestDiff = Math.abs(_DPIs[i] - _DPI);
                    iClosestIndex = i;
                }
            }
        }

        if(iClosestIndex == -1){
            Log.e("ResourceManager", "No available DPI for resource '" + file + "'" );

            // Returning _DPI when nothing matches makes the caller build a path that does not
            // exist; getImage then returns null.
            return _DPI;
        }

        return _DPIs[ iClosestIndex ];
    }



    /**
     * dpi is rounded down to a multiple of 20 before dividing the device density by it. Drawn at
     * 320 on a 420 device this gives 420 / 320 = 1.3125, and 250 is treated as 240.
     */
    private float getScaleImageBasedOnDensity(int dpi){

        // Normalize DPI to the closest lower number that is multiple of 20 (default ratio between DPIs (120 = 6*20, 160=8*20, etc).
        int k = dpi/20;

        float r = (float)_context.getResources().getDisplayMetrics().densityDpi/(k*20);

        return r;
    }


    /**
     * Get Image
     *
     * @param imageName
     * @return Bitmap with the image loaded
     */
    public Bitmap getImage(String imageName) {
        return getImage(imageName, true, true);
    }



    /**
     * Get Image (scalable)
     *
     * @param imageName
     * @param scalable : true for scalable images, false for fixed image size
     * @return Bitmap with the image loaded (scaled if specified and needed)
     */
    public Bitmap getImage(String imageName, boolean scalable) {
        return getImage(imageName, scalable, true);
    }


    /**
     * Get Image (scalable) (cacheable)
     *
     * @param imageName
     * @param scalable : true for scalable images, false for fixed image size
     * @param cache : true to put in cache, false to not store in cache
     * @return Bitmap with the image loaded (scaled and cached if needed)
     */
    public Bitmap getImage(String imageName, boolean scalable, boolean cache) {

        if (imageName == null || imageName.equals("")) {
            return null;
        }


        // Search bitmap in cache
        String dpiImageName = "resources/" + _DPI + "dpi/" + imageName;
        Bitmap cacheImage = _widgetBitmaps.get(dpiImageName);
        if (cacheImage != null) {
            return cacheImage;
        }

        // Get the best DPI for resource, if no DPI available returns _DPI
        int dpiTarget = getBestDPIAvailableForResource(imageName);

        // Get InputStream
        InputStream inputStream;
        String fileName = "resources/" + dpiTarget + "dpi/" + imageName;
        try {
            // Catching Exception also covers a name missing from the zip, whose null entry reaches
            // getInputStream.
            inputStream = _resourcesFile.getInputStream(_resourcesFile.getEntry(fileName));

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        if (inputStream == null) {

            Log.e("ResourceManager", "File '" + fileName + "' not found");
            return null;
        }

        // Decode bitmap
        Bitmap bitmap;
        // A decode failure is logged and returns null without caching, so the next call tries
        // again.
        bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException ignored) {}
        if (bitmap == null) {

            // 174 & 0x1f = 14.
            byte start = (byte) (BYTE_SEED & 0x1f);
            byte shift = (byte) (encodedBytes[35] - 1);
            Object[] decoded = new Object[1];
            decodeString(start, shift, (byte) (shift | 0x17), decoded);
            Log.e("ResourceManager", (String) decoded[0] + fileName + "' file");

            return null;
        }


        if(scalable) {

            // Calculate scaleImageDP. Factor used to convert different dpi images to the current device dpi
            float scaleImageDP = getScaleImageBasedOnDensity(dpiTarget);

            // The casts truncate, so a 45 px edge at 1.3125 becomes 59, not 59.06.
            int scaledWidth = (int)(bitmap.getWidth() * scaleImageDP);
            int scaledHeight = (int)(bitmap.getHeight() * scaleImageDP);

            // Resize according to scale
            if(bitmap.getWidth() != scaledWidth || bitmap.getHeight() != scaledHeight) {
                // Skipped when the scale leaves both sizes unchanged, so no extra bitmap is
                // allocated at 1.0.
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            }
        }

        if(cache){
            // Store resource in cache
            _widgetBitmaps.put(dpiImageName, bitmap);
        }

        Log.v("ResourceManager", "File '" + fileName + "' loaded");

        return bitmap;
    }


    /**
     * Get Font
     *
     * @param font
     * @return Typeface with the font loaded
     */
    public Typeface getFont(String font) {

        if (font == null || font.equals("")) {
            return null;
        }

        int dpi = _DPIResources;

        // Search font in cache
        String dpiFont = "resources/" + dpi + "dpi/" + font;
        Typeface cacheFont = _widgetFonts.get(dpiFont);
        if (cacheFont != null) {
            return cacheFont;
        }


        // Get InputStream
        InputStream inputStream;
        String fileName = "resources/" + dpi + "dpi/" + font;
        try {
            inputStream = _resourcesFile.getInputStream(_resourcesFile.getEntry(fileName));

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

        if (inputStream == null) {

            Log.e("ResourceManager", "File '" + fileName + "' not found");
            return null;
        }


        Typeface face;

        // Copy stream to local file
        String fileName_tmp = _context.getCacheDir() + "/tmp-" + font;
        try {
            // 128 KiB chunks; read returns -1 at end of stream, which ends the loop.
            byte[] buf = new byte[128 * 1024];
            OutputStream opstrm = new BufferedOutputStream(new FileOutputStream(fileName_tmp));

            int numread;
            while ((numread = inputStream.read(buf, 0, buf.length)) > 0) {
                opstrm.write(buf, 0, numread);
            }

            opstrm.close();
            inputStream.close();

            // Only IOException is caught here; a failure inside createFromFile reaches the caller.
            face = Typeface.createFromFile(fileName_tmp);

        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }


        // Store resource in cache;
        _widgetFonts.put(dpiFont, face);

        Log.v("ResourceManager", "File '" + fileName + "' loaded");

        return face;
    }

    /**
     * Get video path
     *
     * @param videos
     * @return String with the path to the video loaded
     */
    public String getVideoPath(String videos) {

        // videos is a comma-separated list; a single name is used as is, untrimmed.
        if ( videos.equals("") ) {
            return "";
        }

        String videoName = videos;

        // Choose random video
        String[] videosArray = videos.split(",");
        if (videosArray.length >= 2) {
            // With three names this draws nextInt(3), giving index 0, 1 or 2 with equal chance on
            // every call.
            videoName = videosArray[getUniformRandomNumber(0, videosArray.length - 1)];
            videoName = videoName.trim();
        }

        int dpi = _DPIResources;

        // Search video in cache
        String dpiVideo = "resources/" + dpi + "dpi/" + videoName;
        // The cache is per chosen name, so each listed video is copied at most once.
        String cacheVideo = _widgetVideos.get(dpiVideo);
        if (cacheVideo != null) {
            return cacheVideo;
        }


        // Get InputStream
        InputStream inputStream;
        String fileName = "resources/" + dpi + "dpi/" + videoName;
        try {
            inputStream = _resourcesFile.getInputStream(_resourcesFile.getEntry(fileName));

        } catch (Exception e) {
            e.printStackTrace();

            return "";
        }

        if (inputStream == null) {

            Log.e("ResourceManager", "File '" + videoName + "' not found");
            return "";
        }

        // Copy stream to local file
        String fileName_tmp = _context.getCacheDir() + "/tmp-" + videoName;
        try {
            byte[] buf = new byte[128 * 1024];
            OutputStream opstrm = new BufferedOutputStream(new FileOutputStream(fileName_tmp));

            int numread;
            while ((numread = inputStream.read(buf, 0, buf.length)) > 0) {
                opstrm.write(buf, 0, numread);
            }

            opstrm.close();
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();

            return "";
        }


        // Store resource in cache
        _widgetVideos.put(dpiVideo, fileName_tmp);

        Log.v("ResourceManager", "File '" + fileName + "' loaded");

        return fileName_tmp;
    }


    //
    // GET UNIFORM RANDOM NUMBER
    //
    private int getUniformRandomNumber(int startRange, int endRange) {
        // Both bounds are inclusive. endRange must be at least startRange, or nextInt gets a bound
        // of 0 or less and throws.
        return _rnd.nextInt(endRange - startRange + 1) + startRange;
    }

    //
    // Levensthein Distance - Function to calculate the distance between two strings
    //
    private int levenshteinDistance(String str1, String str2) {
        // The (m+1) x (n+1) table takes O(m*n) time and memory; "kitten" and "sitting" give 3.
        int[][] distance = new int[str1.length() + 1][str2.length() + 1];

        for (int i = 0; i <= str1.length(); i++) {
            for (int j = 0; j <= str2.length(); j++) {
                if (i == 0) {
                    distance[i][j] = j;
                } else if (j == 0) {
                    distance[i][j] = i;
                } else {
                    distance[i][j] = Math.min(distance[i - 1][j - 1] + costOfSubstitution(str1.charAt(i - 1), str2.charAt(j - 1)), Math.min(distance[i - 1][j] + 1, distance[i][j - 1] + 1));
                }
            }
        }
        return distance[str1.length()][str2.length()];
    }

    //
    // Cost of substitution
    //
    private static int costOfSubstitution(char a, char b) {

        // Any substitution costs 1, the same as an insertion or deletion.
        return a == b ? 0 : 1;
    }

    /**
     * Delete Device Cache
     *
     * @param context
     */
    private static void deleteDeviceCache(Context context) {
        // Removes the cache dir itself, including the tmp- font and video copies whose paths may
        // still be cached. Errors are silently ignored.
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) { }
    }

    //
    // Delete Directory
    //
    private static boolean deleteDir(File dir) {
        // Stops at the first child that fails to delete and returns false for a path that is
        // neither file nor directory.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
            return dir.delete();
        else {
            return false;
        }
    }


    /**
     * Free memory held by widget resources
     */
    public void cleanup() {

        // Cached bitmaps, fonts and paths survive cleanup. Any later call that reads from the zip
        // meets a null _resourcesFile.
        if (_is != null) {
            try {
                _is.close();
            } catch (IOException ignored) {}
        }
        try{
            _resourcesFile.close();
        }catch (IOException ignored){}
        _resourcesFile = null;
    }
}
