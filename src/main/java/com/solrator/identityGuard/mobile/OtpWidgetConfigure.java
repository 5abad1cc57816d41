/*
 * Lets the user choose which token identity an OTP home-screen widget shows, and stores the choice
 * in default shared preferences under "idName" followed by the widget id. onCreate first sets a
 * cancelled result and reads the widget id from the launching intent. With exactly one identity it
 * saves that identity and returns RESULT_OK at once. With none it releases the widget id and
 * cancels. Otherwise the list adapter tracks one selected radio button; submit saves that
 * selection and returns RESULT_OK with the widget id, while cancel and back release the id and
 * return RESULT_CANCELED.
 */
package com.solrator.identityGuard.mobile;

import android.app.ListActivity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration screen for the {@link OtpWidgetProvider OtpWidgetProvider} AppWidget.
 */
public class OtpWidgetConfigure extends ListActivity {

    /**
     * Widget id being configured, taken from the launching intent in onCreate and used later by
     * the button listeners and onBackPressed.
     */
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otpwidgetconfig);

        final OtpWidgetConfigure configure = this;

        // A cancelled result is in place from the start, so any exit before a choice is saved
        // reports the widget as not configured.
        setResult(RESULT_CANCELED);

        // Falls back to INVALID_APPWIDGET_ID when the extra is absent.
        id = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
               AppWidgetManager.INVALID_APPWIDGET_ID);

        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // If only one identity exists, set it to be the default
        if (Identities.getInstance().size() == 1)  {

            // Do not show selection dialog if only one identity exists
            Intent resultIntent = new Intent();
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

            // With a single identity, its name is saved without asking the user.
            String idName = Identities.getInstance().iterator().next().getName();
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            
            // The key is "idName" plus the widget id, so widget 42 uses "idName42";
            // OtpWidgetProvider reads the same key.
            prefs.putString("idName" + id, idName);
            // commit writes synchronously, so the value is stored before the result is returned.
            prefs.commit();
            
            setResult(RESULT_OK, resultIntent);
            finish();

        } else if (Identities.getInstance().size() < 1) {
            // The host, with host id 1, is created only to release the allocated widget id when
            // there is no identity to show.
            AppWidgetHost host = new AppWidgetHost(this, 1);
            host.deleteAppWidgetId(id);
            setResult(RESULT_CANCELED);
            finish();
        }

        // The adapter's positions index the list built by getListOfIdentities, which is also where
        // the selected name is read from.
        final IDAdapter idAdapter = new IDAdapter(getListOfIdentities());

        setListAdapter(idAdapter);
        getListView().setFocusable(true);
        getListView().setFocusableInTouchMode(true);


        Button button = (Button)findViewById(R.id.submitbutton);

        button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {

            // Null until a radio button in the list has been clicked.
            String idName = idAdapter.getSelectedIdentityName();

            if (idName == null) {
            // The activity stays open after the error, so the user can still pick an identity.
            DialogUtils.error(configure, getString(R.string.widget_select_error), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            });

            } else {

                Intent resultIntent = new Intent();
                resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                
                prefs.putString("idName" + id, idName);
                prefs.commit();
                
                setResult(RESULT_OK, resultIntent);
                finish();
            }
           }
         });


        Button button2 = (Button)findViewById(R.id.cancelbutton);
        button2.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {

                // Cancelling releases the widget id in the same way as an empty identity store or
                // the back key.
                AppWidgetHost host = new AppWidgetHost(configure, 1);
                host.deleteAppWidgetId(id);
                setResult(RESULT_CANCELED);
                finish();
             }
          });

    }

    /**
     * Copies the identities into a new list that gives the adapter a fixed order to index.
     */
    private List<TokenIdentity> getListOfIdentities()
    {
        return (new ArrayList<TokenIdentity>(Identities.getInstance().values()));
   
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button.
        AppWidgetHost host = new AppWidgetHost(this, 1);
        host.deleteAppWidgetId(id);
        setResult(RESULT_CANCELED);
        finish();
    }
 
    /**
     * Adapter whose rows hold a label and an independent radio button; single selection is
     * enforced by hand through previousRadio and mSelectedPosition.
     */
    private class IDAdapter extends ArrayAdapter<TokenIdentity> {

        private List<TokenIdentity>     mItems;
        /**
         * Index into mItems of the chosen identity; -1 means nothing is chosen yet.
         */
        private int                     mSelectedPosition   = -1;
        /**
         * Button clicked last, unchecked when a different row is picked.
         */
        private RadioButton             previousRadio;

        IDAdapter(List<TokenIdentity> items) {
            super(OtpWidgetConfigure.this, R.layout.otpwidgetidlist, items);
            mItems = items;
        }

        @Override
        public TokenIdentity getItem(int position) {
            return mItems.get(position);
        }
  
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup row = (ViewGroup) convertView;
  
            if (row == null) {
                // Inflates a row only when no recycled view is passed in.
                row = (ViewGroup) getLayoutInflater().inflate(R.layout.otpwidgetidlist, parent, false);
            }

            final TokenIdentity id = mItems.get(position);
            TextView idLabel = (TextView) row.findViewById(R.id.idlabel);
            idLabel.setText(id.getName());

            RadioButton idSelect = (RadioButton) row.findViewById(R.id.idselect);

            idSelect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The row index is the adapter position of the row that holds the button.
                    View parent = (View) v.getParent();
                    // The button's parent is the row, and the list maps that row back to its
                    // adapter position.
                    int newIndex = getListView().getPositionForView(parent);
                    // Clicking the row that is already selected changes nothing. If row 0 is
                    // selected and row 2 is clicked, row 0's button is unchecked and
                    // mSelectedPosition becomes 2.
                    if (mSelectedPosition != newIndex) {
                        if (previousRadio != null) {
                            previousRadio.setChecked(false);
                        }
                        previousRadio = (RadioButton) v;
                        mSelectedPosition = newIndex;
                    }
                }
            });


            return (row);
        }

        String getSelectedIdentityName() {

            String name = null;

            // Returns the name at the selected position, or null when the index is still -1.
            if (mSelectedPosition != -1) {
                name = mItems.get(mSelectedPosition).getName();
            }

            return (name);
 
        }

    }
}
