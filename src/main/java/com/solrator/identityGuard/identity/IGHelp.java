package com.solrator.identityGuard.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobile.HelpCategory;
import com.solrator.identityGuard.mobile.HelpTopic;
import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The purpose of this class is to load the help content from the raw help resource and to provide
 * access to the different categories and their contents.
 */
public class IGHelp {
    /**
     * This defines the intent extra for the activity to disable auto-idle.
     */
    public static final String DISABLE_IDLE = "disableIdle";

    /**
     * Defines the help category entry.
     */
    private static final String HELP_CATEGORY = "category";

    /**
     * Defines the help topic entry.
     */
    private static final String HELP_TOPIC = "topic";

    /**
     * Locale to default to if the current one isn't found in the json.
     */
    private static final String DEFAULT_LOCALE = "en-US";

    /**
     * The instance that is acted upon.
     */
    private static IGHelp m_instance = null;

    /**
     * Field 'type' in the json object.
     */
    private static final String HELP_TYPE = "type";

    /**
     * Field 'ContextID' in the json object.
     */
    private static final String HELP_CONTEXT_ID = "ContextID";

    /**
     * Field 'value' in the json object.
     */
    private static final String HELP_VALUE = "value";

    /**
     * Field 'name' in the json object.
     */
    private static final String HELP_NAME = "name";

    /**
     * Retains the default locale.
     */
    private static Locale m_defaultLocale = null;

    /**
     * Represents the top category.
     */
    private IGHelpCategory mHelp;

    /**
     * This maintains a mapping from a help entries ID and the entry.
     */
    private Map<Integer,IGHelpEntry> mMap;

    /**
     * This maintains a mapping from a context (a string) to a help entry.
     */
    private Map<String,IGHelpEntry> mContextMap;

    /**
     * This defines the next available ID for a help entry. This is monotonically increasing.
     */
    private int mNextId;

    /**
     * The parent context that will be cached and used to retrieve resources.
     */
    private static Context m_parent;

    /**
     * Initializes the IGHelp object.
     *
     * @param application The parent context to use when attempting to read help content.
     */
    public static void init(Context application){
        // Must be called before the first getInstance. With no context set, the constructor's
        // resource read fails inside its try and the help tree stays empty.
        m_parent = application;
    }

    /**
     * Returns the singleton instance of IGHelp. If the locale has been changed then the instance
     * will be refreshed.
     * @return Instance of IGHelp.
     */
    public static synchronized IGHelp getInstance(){
        Locale defaultLocale = Locale.getDefault();
        // The instance is rebuilt whenever the default locale changes. A rebuild restarts IDs at
        // 0, so an ID taken from an earlier instance may name a different entry or none.
        if(m_instance == null || m_defaultLocale == null || !defaultLocale.equals(m_defaultLocale)){
            m_instance = new IGHelp();
            m_defaultLocale = defaultLocale;
        }
        return m_instance;
    }

    /**
     * Constructor, this is private to ensure that the class is a singleton.
     */
    private IGHelp(){
        // IDs start at 0 for each new instance.
        mNextId = 0;
        mMap = new HashMap<Integer, IGHelp.IGHelpEntry>();
        mContextMap = new HashMap<String,IGHelp.IGHelpEntry>();
        BufferedReader reader = null;
        try{
            StringBuffer buffer = new StringBuffer();
            reader = new BufferedReader(new InputStreamReader(m_parent.getResources().openRawResource(R.raw.help), "UTF-8"));
            String line = reader.readLine();
            while(line != null){
                buffer.append(line).append("\n");
                line = reader.readLine();
            }
            JSONObject json = new JSONObject(buffer.toString());
            // The first locale key holding an array wins, with "en-US" as the fallback key.
            Iterator<String> it = new LocaleIterator(Locale.getDefault(), DEFAULT_LOCALE);
            JSONArray array;
            while(it.hasNext()){
                array = json.optJSONArray(it.next());
                if(array != null){
                    mHelp = new IGHelpCategory(m_parent.getString(R.string.info), null, array);
                    break;
                }
            }
            // On a missing locale or a parse error mHelp stays null, get() returns null, and this
            // empty instance is still cached until the locale changes.
            if(mHelp == null){
                LogDelegate.logError(getClass().getName(), "No help for locale " + Locale.getDefault());
            }
        } catch(Exception e){
            LogDelegate.logError(getClass().getName(), "Error processing help.", e);
        } finally{
            if(reader != null){
                try{
                    reader.close();
                } catch(Exception e){}
            }
        }
    }

    /**
     * Creates a help entry object from the JSON object. The type is used to determine whether it is a
     * topic or category.
     * @param entry JSON object to create from.
     * @return Constructed object.
     * @throws Exception Thrown if there was a problem parsing the JSON object.
     */
    IGHelpEntry createEntry(JSONObject entry) throws Exception{
        IGHelpEntry e = null;
        // A missing type throws, and an unknown type throws too; either one aborts loading the
        // whole tree. Entries created before the failure remain in mMap.
        String type = entry.getString(HELP_TYPE);
        if(type.equals(HELP_TOPIC)){
            e = new IGHelpTopic(entry);
        } else if(type.equals(HELP_CATEGORY)){
            e = new IGHelpCategory(entry);
        } else{
            LogDelegate.logError(getClass().getName(), "Unknown help category.");
            throw new Exception("Unknown category.");
        }
        return e;
    }

    /**
     * Represents a category. A category contains help entries and can be a topic or category.
     */
    public class IGHelpCategory extends IGHelpEntry {
        /**
         * The list of entries. The entries can be topics or categories.
         */
        List<IGHelpEntry> mList;

        /**
         * Constructor that loads the attributes from the JSON object.
         * @param entry The JSON object that contains the values to use.
         * @throws Exception Can result from issues parsing the JSON object.
         */
        public IGHelpCategory(JSONObject entry) throws Exception{
            // The name and value fields are required. ContextID is optional; a missing one gives
            // an empty string, which is not mapped.
            this(entry.getString(HELP_NAME), entry.optString(HELP_CONTEXT_ID), entry.getJSONArray(HELP_VALUE));
        }

        /**
         * Used for setting the values of the object.
         * @param name The name of the category.
         * @param context The context of the category.
         * @param children JSON array containing the children.
         * @throws Exception Can result from issues parsing the JSON object.
         */
        public IGHelpCategory(String name, String context, JSONArray children) throws Exception{
            super(name, context);
            JSONArray group = children;
            mList = new ArrayList<IGHelpEntry>(group.length());
            IGHelpEntry e;
            // Children are built depth-first in array order, and each child registers itself in
            // the enclosing IGHelp's maps.
            for(int i =0; i < group.length(); ++i){
                e = createEntry(group.getJSONObject(i));
                mList.add(e);
            }
        }

        /**
         * Returns the list of objects that are held in this category.
         * @return The entries of this category.
         */
        public List<IGHelpEntry> getList(){
            return mList;
        }

        /**
         * This returns the intent for the object. This is invoked by the object, cast as IGHelpEntry.
         * @param parent The activity that is requesting the intent.
         * @param disableIdle Whether idle handling is disabled. If true idle isn't managed on this invocation.
         * @return Intent that shows this category.
         */
        @Override
        public Intent getIntent(Activity parent, boolean disableIdle){
            Intent intent = new Intent();
            intent.setClass(parent, HelpCategory.class);
            // Only the ID travels in the intent, so it is meaningful only against the same IGHelp
            // instance that assigned it.
            intent.putExtra("id", getId());
            intent.putExtra(DISABLE_IDLE, disableIdle);
            return intent;
        }
    }

    /**
     * Represents a help topic. A help topic is a leaf in the tree.
     */
    public class IGHelpTopic extends IGHelpEntry {
        /**
         * String value that represents the topic.
         */
        private String mValue;

        /**
         * Constructor for the helper topic.
         * @param topic JSON object to load values from.
         * @throws Exception Can result from issues parsing the JSON object.
         */
        public IGHelpTopic(JSONObject topic) throws Exception{
            super(topic.getString(HELP_NAME), topic.optString(HELP_CONTEXT_ID));
            // The value field is required and must be a string.
            mValue = topic.getString(HELP_VALUE);
        }

        /**
         * This returns the intent for the object. This is invoked by the object, cast as IGHelpEntry.
         * @param parent The activity that is requesting the intent.
         * @param disableIdle Whether idle handling is disabled. If true idle isn't managed on this invocation.
         * @return Intent that shows this topic.
         */
        @Override
        public Intent getIntent(Activity parent, boolean disableIdle){
            Intent intent = new Intent();
            intent.setClass(parent, HelpTopic.class);
            intent.putExtra("id", getId());
            intent.putExtra(DISABLE_IDLE, disableIdle);
            return intent;
        }

        /**
         * This retrieves the topics representation of the tree.
         * @return The value of this topic.
         */
        public String getValue(){
            return mValue;
        }
    }

    /**
     * This represents an help entity instance.
     */
    public abstract class IGHelpEntry {
        /**
         * The value of the entry name.
         */
        private String mName;

        /**
         * ID representing the help entry. This is unique within this help instance.
         */
        private Integer mId;

        /**
         * This constructor takes in the name and context and handles setting those values and maintaining the mapping
         * in the parent class.
         * @param name The name of the help entry.
         * @param context The context id that maps to this entry.
         */
        IGHelpEntry(String name, String context){
            // Runs before the subclass body, so a category takes its ID before its children. IDs
            // follow pre-order: root 0, first child 1, that child's first child 2.
            this.mName = name;
            mId = mNextId;
            mMap.put(mId, this);
            if(context != null){
                String c = context.trim();
                if(c.length() > 0){
                    // Context keys are trimmed before storing. A duplicate key replaces the
                    // earlier mapping, so the last entry parsed wins.
                    mContextMap.put(c, this);
                }
            }
            ++mNextId;
        }

        /**
         * Returns the name of this category.
         * @return The name of the category.
         */
        public String getName(){
            return mName;
        }

        /**
         * Returns the id of this object. This ID is unique within this help instance.
         * @return ID of this object.
         */
        public Integer getId(){
            return mId;
        }

        /**
         * Returns an Intent that relates to the help content. This is invoked by the object, cast as IGHelpEntry.
         * @param parent Context invoking this request.
         * @param disableIdle Whether idle handling is disabled.
         * @return Intent. If this returns null the intent shouldn't be invoked.
         */
        public abstract Intent getIntent(Activity parent, boolean disableIdle);
    }

    /**
     * Retrieves a help entry based on the ID it was assigned by the constructor.
     * @param id The ID that was assigned to the help entry in the tree.
     * @return Initialized IGHelpEntry.
     */
    public IGHelpEntry get(Integer id){
        // Returns null for an ID not assigned by this instance.
        return mMap.get(id);
    }

    /**
     * Returns the help entry based on its context id. If nothing was found null is returned.
     * @param context Context to retrieve the help entry from.
     * @return Help entry if found, null if not.
     */
    public IGHelpEntry getByContext(String context){
        // Exact-match lookup against trimmed keys; an untrimmed argument will not match.
        return mContextMap.get(context);
    }

    /**
     * Returns the top level category
     * @return The top level category.
     */
    public IGHelpEntry get(){
        return mHelp;
    }
}
