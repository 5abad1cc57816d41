/*
 * Keeps the app's transaction records and related settings in one process-wide instance, stored as
 * a single encrypted JSON file. getInstance builds the instance on first use by reading that file,
 * trying up to three keys in turn, and then creates and saves a random fake device ID if none was
 * stored. Transactions from fetchTransaction, pollAll and isIdentityUnavailable all pass through
 * storeTransaction. It adds them to the ordered list and the ID-keyed map, which are kept in step,
 * expires superseded pending ones and rewrites the file. init must supply a Context before
 * getInstance or reinit is called, because loading, saving and deleting the file all use it.
 */
package com.solrator.identityGuard.identity;

import android.content.Context;
import android.util.Base64;

import com.solrator.identityGuard.mobile.LogDelegate;
import com.solrator.identityGuard.mobile.R;
import com.solrator.identityGuard.mobile.crypto.android.FileUtils;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.softtoken.client.RandomGeneratorRandomSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONObject;

public class TransactionManager
{
   public static final String LOG_COMPONENT = TransactionManager.class.getName();
   
   public static final int SORT_BY_DATE = 0;
   public static final int SORT_BY_IDENTITY = 1;   

   /**
    * Name of the private file that holds the encrypted JSON; reinit deletes it so the next
    * instance starts empty.
    */
   private static final String FILENAME = "transactionstorage";
   
   /**
    * JSON keys written by save and read back by loadTransactions; renaming one makes loading miss
    * values saved under the old name.
    */
   private static final String TRANSMGR_TRANSACTIONS = "transactions";
   private static final String TRANSMGR_NOTIFICATIONS_ENABLED = "notificationsEnabled";
   private static final String TRANSMGR_CONFIRM = "confirm";
   private static final String TRANSMGR_SORT = "sort";
   private static final String TRANSMGR_DEVICEID = "deviceId";
   private static final String TRANSMGR_FAKEDEVICEID = "fakeDeviceId";
      
   private static final boolean DEFAULT_NOTIFICATIONS_ENABLED = true;
   private static final boolean DEFAULT_CONFIRM = true;
   
   private boolean mNotificationsEnabled = DEFAULT_NOTIFICATIONS_ENABLED;
   private boolean mConfirm = DEFAULT_CONFIRM;
   private int mSort = SORT_BY_DATE;
   private String mDeviceId = null;
   private String mFakeDeviceId = null;
   
   /**
    * Trim threshold that addTransaction checks before each insertion.
    */
   private static final int MAX_NUM_TRANS = 50;
   
   /**
    * The list keeps insertion order, oldest first, and the map indexes the same objects by
    * transaction ID. Both stay null until a file is loaded or the first transaction is added, and
    * every change must update both.
    */
   private List<IGTransaction> mTransactions = null;
   private Map<String, IGTransaction> mTransactionMap = null;   
   /**
    * Per-status transaction counts, built lazily by getTransactionCountByStatus and cleared only
    * by save.
    */
   private Map<Integer, Integer> mTransactionStatusCountMap = null;
   
   /**
    * Set by init and static, so it outlives reinit and every rebuilt instance.
    */
   private static Context context = null;

   private static TransactionManager instance = null;

   private TransactionManager() 
   { 
      // FileNotFoundException must be caught before IOException because it is a subclass; a
      // missing file is the normal first-run case and leaves every field at its default.
      try
      {
                   
         loadTransactions(KeyManager.getInstance().getKey());            
      }
      catch (FileNotFoundException exp)
      {         
         LogDelegate.logWarning(LOG_COMPONENT, "Transactions file not found.  No saved transactions exist.");         
      }
      catch (IOException exp)
      {
           
         // Any other IOException is retried with the old key and then with the fallback key. A
         // later successful save writes with getKey, so the file is then encrypted with the
         // current key.
         try
         {
           LogDelegate.logInfo(getClass().getName(), "Transaction load failed. Retry with old encryption key, this could be an upgrade to 1.X version");
           loadTransactions(KeyManager.getInstance().getOldKey()); 
            
         }
         catch (IOException ioexp)
         {
           try
           {
              LogDelegate.logInfo(getClass().getName(), "Transaction load failed. Retry with other available keys, this could be an upgrade to Android 8");

                loadTransactions(KeyManager.getInstance().getFallbackKey());
            
           }
           catch (Exception oldexp)
           {
             LogDelegate.logError(LOG_COMPONENT, "Error loading transaction information.", oldexp);
           }

         }
         catch (Exception oldexp)
         {
            LogDelegate.logError(LOG_COMPONENT, "Error loading transaction information.", oldexp);
         }
       
      }
      catch (Exception exp)
      {         
         // Failures other than IOException, such as a missing transactions array, are not retried
         // with other keys; settings assigned before the failure keep their loaded values.
         LogDelegate.logError(LOG_COMPONENT, "Error loading transaction information.", exp);         
      }

      // If there isn't a pregenerated fake device ID, generate one
      if (mFakeDeviceId == null || mFakeDeviceId.isEmpty()) {
         try
         {
            // 8 random bytes encode to 12 Base64 characters (one '=' pad), without a line break.
            byte[] randomValue = new byte[8];
            RandomGeneratorRandomSource randomSource = new RandomGeneratorRandomSource();
            randomSource.nextBytes(randomValue);
            mFakeDeviceId = Base64.encodeToString(randomValue, 0, randomValue.length, Base64.NO_WRAP);
            // Saving here keeps the ID stable across restarts; if the save fails, the ID lives
            // only in this instance and a new one is generated next time.
            save();
         } catch (Exception exp) {
            LogDelegate.logError(LOG_COMPONENT, "Error generating a random fake device ID.", exp);
         }
      }
   }
   
   private void loadTransactions(SecretKey key) throws Exception
   {
      // Any IOException thrown here makes the constructor retry with the next key.
      JSONObject obj = FileUtils.readJSONObjectFromFile(context, FILENAME,key);
      mNotificationsEnabled = obj.optBoolean(TRANSMGR_NOTIFICATIONS_ENABLED, DEFAULT_NOTIFICATIONS_ENABLED);
      mConfirm = obj.optBoolean(TRANSMGR_CONFIRM, DEFAULT_CONFIRM);
      mSort = obj.optInt(TRANSMGR_SORT, SORT_BY_DATE);
      // Stays null when absent, and save writes it only when non-null.
      mDeviceId = obj.optString(TRANSMGR_DEVICEID,null);
      mFakeDeviceId = obj.optString(TRANSMGR_FAKEDEVICEID, "").trim();
      // getJSONArray throws when the array is absent, after the settings above have already been
      // assigned.
      mTransactions = IGTransaction.decode(obj.getJSONArray(TRANSMGR_TRANSACTIONS));
      mTransactionMap = new HashMap<String, IGTransaction>();
     
      if(mTransactions!=null)
          {
              // Removes later duplicates by transaction ID so the list and map hold the same
              // objects; the first occurrence wins, so IDs A, B, A leave A, B.
              for(Iterator<IGTransaction> it = mTransactions.iterator();it.hasNext();)
              {
                  IGTransaction t = it.next();
                  if (!mTransactionMap.containsKey(t.getTransactionId()))
                      mTransactionMap.put(t.getTransactionId(), t);
                  else
                      it.remove();
              }
          }
     
   }
   
   public static void init(Context c)
   {
      context = c;
   }   
   
   public static void reinit()
   {
      // Deletes the saved file and drops the singleton. The next getInstance then finds no file,
      // starts empty and generates a new fake device ID.
      context.deleteFile(FILENAME);
      instance = null;
   }   
   
   /**
    * Synchronized so that concurrent first calls cannot build two instances, each loading the file
    * and saving its own fake device ID.
    */
   public synchronized static TransactionManager getInstance()
   {
      if(instance == null)
      {
         instance = new TransactionManager();
      }
      return instance;
   }   
   
   public void save() throws Exception
   {
      // Every field is written except the device ID, which is added below only when it is set.
      JSONObject obj = new JSONObject()
         .put(TRANSMGR_NOTIFICATIONS_ENABLED,mNotificationsEnabled)
         .put(TRANSMGR_CONFIRM,mConfirm)
         .put(TRANSMGR_SORT,mSort)
         .put(TRANSMGR_FAKEDEVICEID, mFakeDeviceId)
         .put(TRANSMGR_TRANSACTIONS,IGTransaction.encode(mTransactions));

      if(mDeviceId!=null) obj.put(TRANSMGR_DEVICEID,mDeviceId);
      
       /* Reset the cached status count map
        * so that it is always up to date with the transactions list
        */
      mTransactionStatusCountMap = null;

      LogDelegate.logDebug(LOG_COMPONENT, "Writing the transactions file ...");
      
      // Always encrypts with the current key, whichever key loaded the file.
      FileUtils.writeJSONObjectToFile(context, FILENAME, KeyManager.getInstance().getKey(), obj);
   }

    /**
     * Returns true only for an activated identity that has a transaction URL but whose base
     * identity disallows use. In that case it stores a locally built record with ID "unsecured"
     * plus txnId instead of contacting the server. Deleted identities are also looked up, and
     * txnId needs at least four characters for the log line.
     */
    public boolean isIdentityUnavailable(Context ctxt, String instanceid, String txnId)
    {
        boolean result = false;

        TokenIdentity id = Identities.getInstance().getByIdOrDeletedId(instanceid);
        if ((id != null) && (id.getTransactionURL() != null) && id.getIsActivated() && !(id.getBaseIdentity().isActivationOrUsageAllowed()))
        {
            LogDelegate.logInfo(LOG_COMPONENT, "Idenetity " + id.getName() + " cannot be used on an unsecured device. " + getRedactedTransactionIdForLogging(txnId));
            Transaction trans = new Transaction();
            trans.setTransactionId("unsecured" + txnId);
            trans.setIdentityId(id.getBaseIdentity().getIdentityId());
            trans.setDate(new Date());
            trans.setSummary(ctxt.getString(R.string.unsecured_device_transaction_details, id.getName()));
            // The second argument sets the stored record's status, and storing also rewrites the
            // file.
            storeTransaction(new IGTransaction(trans, 5));
        	result = true;
        }

        return result;
    }
   
   public boolean fetchTransaction(Context ctxt, String instanceid, String txnId) throws IdentityGuardMobileException
   {
       boolean stored = false;

       // get the identity
       TokenIdentity id = Identities.getInstance().getByIdOrDeletedId(instanceid);
                     
       // Returns true only when a transaction is fetched and stored with pending status. An
       // unknown identity, an inactive or disallowed one, or a null fetch result all give false.
       if(id==null)
       {
          LogDelegate.logError(LOG_COMPONENT,"No Identity found for the identity ID: " + instanceid + ". " + getRedactedTransactionIdForLogging(txnId));
       }
       else
       {
           LogDelegate.logDebug(LOG_COMPONENT, "Fetching transaction for identity: " + id.getName() + ". " + getRedactedTransactionIdForLogging(txnId));
           // Same eligibility test as pollAll, and the opposite of the test in
           // isIdentityUnavailable.
           if ((id.getTransactionURL() != null) && id.getIsActivated() && id.getBaseIdentity().isActivationOrUsageAllowed())
           {
	        	TransactionProvider provider = new TransactionProvider(ctxt, id.getTransactionURL());	           
	           
	        	Transaction transaction = provider.fetchTransaction(PlatformDelegate.getCommCallback(), id.getBaseIdentity(), txnId);
	           
	        	if (transaction != null)
	        	{
                  LogDelegate.logDebug(LOG_COMPONENT, "Storing fetched transaction using mode: " + transaction.getTransactionMode());   
	              stored = storeTransaction(new IGTransaction(transaction));                    
	        	}
	        	else
	        	{
                   LogDelegate.logWarning(LOG_COMPONENT, "Fetched transaction is not allowed ...");
	        	}     
           }
       }
       
       return stored;
   }
   
   public int pollAll(Context ctxt) throws IdentityGuardMobileException
   {
      boolean reset = false;

      LogDelegate.logDebug(LOG_COMPONENT, "Polling all identities for transactions.");
      
      // Each eligible identity is polled in turn, and at most one transaction per identity is
      // stored per call.
      for (Iterator<TokenIdentity> it = Identities.getInstance().values().iterator(); it.hasNext();)
      {
         TokenIdentity id = it.next();
         if ((id.getTransactionURL() != null) && id.getIsActivated() && id.getBaseIdentity().isActivationOrUsageAllowed())
         {
        	LogDelegate.logDebug(LOG_COMPONENT, "Polling for transactions for identity: " + id.getName());

            TransactionProvider tp = new TransactionProvider(id.getTransactionURL());
            tp.setContext(ctxt);
            
            Transaction transaction = tp.poll(PlatformDelegate.getCommCallback(), id.getBaseIdentity());
            
            if (transaction != null) {
               // The transaction ID must have at least four characters, or substring throws and
               // the remaining identities are not polled.
               LogDelegate.logDebug(LOG_COMPONENT, "Storing transaction with transaction ID: " + transaction.getTransactionId().substring(0, 4) + "<redacted> for identity: " + id.getName());
               reset = storeTransaction(new IGTransaction(transaction));
            } 
            
         }
      }

      // reset is overwritten by each stored transaction, so 1 means the last transaction stored in
      // this call was pending. Polls that return null leave it unchanged.
      return reset ? 1 : 0;
   }
   
   /**Synchronize here so that if we are polling and need to store a pushed transaction
    * we only do one at a time. Otherwise, we end up storing the last one first and then the first one last. This
    * causes the transaction list to be in the wrong order.
    * 
    * @param transaction the transaction to store
    * @return true if the stored transaction is pending
    */
   private synchronized boolean storeTransaction(IGTransaction transaction)
   {
      return storeTransactions(new IGTransaction[] {transaction});
   }
  
   //TODO: This needs to be improved. Make sure subsequently pushed transaction id is not used
   //TODO: Also if there is any pending transaction, the missed transaction should not get stored
   private synchronized boolean storeTransactions(IGTransaction[] transactions)
   {      
      // Becomes true if any non-null input transaction has pending status.
      boolean hasPendingTransactions = false;
      
      for(IGTransaction transaction : transactions)
      {
         if (transaction != null)
         {
            // addTransaction ignores an ID it already holds, but the expiry step below still runs
            // for the passed transaction.
            addTransaction(transaction);
            
            // status 0: pending
            if(transaction.getStatus() == IGTransaction.STATUS_PENDING)
            {
               // Leaves at most one pending transaction per identity. For example, if P1 is
               // pending and P2 arrives for the same identity, P1 becomes expired and P2 stays
               // pending. The ID check below stops the new transaction, already added, from
               // expiring itself.
               List<IGTransaction> oldTransactions = getTransactionsByIdAndStatus(transaction.getIdentityId(), transaction.getStatus());                  
               for(IGTransaction oldTransaction : oldTransactions)
               {
                  if (!oldTransaction.getTransactionId().equals(transaction.getTransactionId()))
                  {
                     // status 4: expired
                     oldTransaction.setStatus(IGTransaction.STATUS_EXPIRED);
                     LogDelegate.logDebug(LOG_COMPONENT, "Pending transaction is now expired. " + getRedactedTransactionIdForLogging(oldTransaction.getTransactionId()));
                  }
               }
               hasPendingTransactions = true;            
            }
         }
      }
      
      //TODO: is this the right thing to do if we get an error saving?
      try {
         // A failed save is only logged, so memory holds the new state while the file keeps the
         // old one until the next successful save.
         save();
      } catch (Exception exp) {
         LogDelegate.logError(LOG_COMPONENT, "Error saving pending transactions.", exp);
      }
                  
      return hasPendingTransactions;
   }
   
   public boolean getNotificationsEnabled()
   {
      return mNotificationsEnabled;
   }
   
   /**
    * The settings setters change memory only; the values reach the file on the next save.
    */
   public void setNotificationsEnabled(boolean val)
   {
      mNotificationsEnabled = val;
   }

   public int getSort()
   {
      return mSort;
   }
   
   public void setSort(int val)
   {
      mSort = val;
   }
   
   public String getFakeDeviceId() {
      return mFakeDeviceId;
   }
   
   /**
    * Returns the live internal list, which is null until a file is loaded or a transaction is
    * added.
    */
   public synchronized List<IGTransaction> getTransactions()
   {
      return mTransactions;
   }
   
   public synchronized List<IGTransaction> getTransactionsByStatus(int status)
   {
      // The filtering getters return new lists, empty rather than null, holding the same
      // transaction objects, so status changes made through them change stored state.
      List<IGTransaction> list = null;

      LogDelegate.logDebug(LOG_COMPONENT, "Getting all transactions with status: " + IGTransaction.getStatusString(status));      
      
      list = new ArrayList<IGTransaction>();
      
      if(mTransactions != null)
      {
         for(Iterator<IGTransaction> it = mTransactions.iterator();it.hasNext();)
         {
            IGTransaction t = it.next();
            if(t.getStatus() == status)
            {               
               LogDelegate.logDebug(LOG_COMPONENT, "Found transaction with transaction ID: " +  t.getTransactionId().substring(0,4) + "<redacted> and status: " + IGTransaction.getStatusString(status));               
               list.add(t);
            }
         }        
      } 
      
      return list;
   }
   
   public synchronized List<IGTransaction> getTransactionsById(String id)
   {

      List<IGTransaction> list = null;

      LogDelegate.logDebug(LOG_COMPONENT, "Getting all transactions for identity with ID: " + id);      
      
      list = new ArrayList<IGTransaction>();
      
      if(mTransactions != null)
      {
         for(Iterator<IGTransaction> it = mTransactions.iterator();it.hasNext();)
         {
            IGTransaction t = it.next();
            if(t.getIdentityId().equals(id))
            {
               LogDelegate.logDebug(LOG_COMPONENT, "Found transaction for identity " + id + " with transaction ID: " + t.getTransactionId().substring(0,4) + "<redacted>");               
               list.add(t);
            }
         }
      }
      
      return list;
   }
   
   public synchronized List<IGTransaction> getTransactionsByIdAndStatus(String id, int status)
   {
      List<IGTransaction> list = null;
      
      LogDelegate.logDebug(LOG_COMPONENT, "Getting all transactions for identity with ID: " + id + " and transaction status: " + IGTransaction.getStatusString(status));      
            
      list = new ArrayList<IGTransaction>();
         
         if(mTransactions != null)
         {
            for(Iterator<IGTransaction> it = mTransactions.iterator();it.hasNext();)
            {
               IGTransaction t = it.next();
               if(t.getStatus() == status && t.getIdentityId().equals(id))
               {
                  list.add(t);
                  LogDelegate.logDebug(LOG_COMPONENT, "Found transaction for identity: " + id + " with transaction status: " + IGTransaction.getStatusString(status));                  
               }
            }
         }

      return list;
   }

   public synchronized boolean hasTransactions(String id)
   {
      boolean result = false;

      LogDelegate.logDebug(LOG_COMPONENT, "Checking to see if any transactions exist for identity with ID: " + id);

      if (mTransactions != null)
      {
          for (Iterator<IGTransaction> i = mTransactions.iterator(); i.hasNext();)
          {
              // id must be non-null because equals is called on it.
              if(id.equals(i.next().getIdentityId()))
              {
                 result = true;
                 break;
              }
          }
      }
      
      return result;
   }

   public synchronized boolean hasTransactions()
   {
      return ((mTransactions != null) && !mTransactions.isEmpty());
   }
   
   
   public synchronized IGTransaction get(String txnId)
   {
      // txnId must be non-null and at least four characters long for the log line; an unknown ID
      // returns null.
      LogDelegate.logDebug(LOG_COMPONENT, "Retrieving transaction with ID: " + txnId.substring(0,4) + "<redacted>.");                         
      
      return (mTransactionMap != null) ? mTransactionMap.get(txnId) : null;
   }

    public synchronized void addTransaction(IGTransaction transaction)
    {
        LogDelegate.logDebug(LOG_COMPONENT, "Adding new transaction ...");

        // The first add creates both collections together so they stay in step.
        if (mTransactions == null)
        {
            mTransactions = new ArrayList<IGTransaction>();
            mTransactionMap = new HashMap<String, IGTransaction>();
        }
        else
        {
            IGTransaction t;
            int c = 0;
            // Drops the oldest entries from the front until at most 50 remain, before the new one
            // is added. For example, with 51 stored, one is removed and the new transaction brings
            // the count back to 51.
            while (mTransactions.size() > MAX_NUM_TRANS)
            {
                t = mTransactions.remove(0);
                mTransactionMap.remove(t.getTransactionId());
                ++c;
            }

            LogDelegate.logInfo(LOG_COMPONENT, "Maximum number of saved transactions reached. Removing " + c + " old transactions.");
        }

        // A duplicate ID keeps the existing object and drops the new one.
        if (!mTransactionMap.containsKey(transaction.getTransactionId()))
        {
            mTransactions.add(transaction);
            mTransactionMap.put(transaction.getTransactionId(), transaction);
        }
    }
   
   public synchronized int getTransactionCountByStatus(int status)
   {      
      Integer value = 0;
      
      if (mTransactions != null) {
         
         // for efficiency use cached status count map
         if (mTransactionStatusCountMap == null) {
            
            mTransactionStatusCountMap = new HashMap<Integer, Integer>();
            
            // calculate counts, check for existing entry, increment and save to map
            for (IGTransaction t : mTransactions) {
               Integer n = mTransactionStatusCountMap.get(t.getStatus());
               if (n == null) n = 0;
               mTransactionStatusCountMap.put(t.getStatus(), ++n);
            }
            
         }
         
         value = mTransactionStatusCountMap.get(status); 
         
         // A status with no entry returns 0, so asking for status 3 in the example above gives 0.
         if (value == null) {
            value = 0;
         }
         
      }

      return value;
   }
   
    public static String getRedactedTransactionIdForLogging(String txnId)
    {
       // Keeps only the first four characters; a shorter ID makes substring throw.
       return "Redacted transaction id [" + txnId.substring(0, 4) + "]";
    }
}
