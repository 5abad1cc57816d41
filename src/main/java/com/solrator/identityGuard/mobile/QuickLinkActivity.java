/*
 * Turns an incoming launch link into an activation or transaction screen, or into an error dialog
 * that closes this activity when its button is pressed. onCreate parses the intent and branches on
 * the type of parameters returned: online activation details go to OnlineActivation, an offline
 * transaction is decrypted with the matching stored identity and handed to TransactionProcess, and
 * a secure offline activation is kept in the actParams field while a password dialog is shown. The
 * dialog answers through onFinishedDialog, which decrypts the saved parameters, checks the mobile
 * security policy and starts OfflineActivation. It relies on actParams having been set by onCreate
 * first.
 */
package com.solrator.identityGuard.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.ActivationLaunchUrlParams;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.LaunchUrlParams;
import com.solrator.identityGuard.mobile.sdk.OfflineActivationUrlParams;
import com.solrator.identityGuard.mobile.sdk.OfflineTransactionUrlParams;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.SecureOfflineActivationUrlParams;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.exception.BadBase64EncodingException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.InvalidLaunchLinkException;
import com.solrator.identityGuard.mobile.sdk.exception.MacMismatchException;

/**
 * An activity for handling activation and transaction launch links.
 */
public class QuickLinkActivity extends AppCompatActivity implements PasswordInputDialogFragment.InputDialogListener {

  /**
   * Stores the encrypted activation url parameters until the user has entered the password
   * needed to decrypt them.
   */
  private SecureOfflineActivationUrlParams actParams;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Parse the launch link and perform the appropriate action based
    // on the type of data provided in the link.
    Intent intent = getIntent();
    // The whole parse runs on every onCreate, including a recreation after rotation, because
    // getIntent still returns the same launch intent; each branch either finishes the activity or
    // leaves a dialog up whose button finishes it.
    try {
      // The concrete subtype of the returned parameters picks the branch below; a link the parser
      // rejects arrives as InvalidLaunchLinkException in the first catch block.
      LaunchUrlParams params = PlatformDelegate.parseLaunchUrl(intent);

      if (params instanceof ActivationLaunchUrlParams) {
        LogDelegate.logInfo(getClass().getName(), "Parsing activation launch link.");

        // This local variable shadows the field of the same name; the field is only assigned in
        // the secure offline activation branch.
        ActivationLaunchUrlParams actParams = (ActivationLaunchUrlParams) params;

        // The keys "regpwd", "serialnum" and "regurl" form the contract with OnlineActivation,
        // which has to read the extras under the same names.
        Intent activateIntent = new Intent(this, OnlineActivation.class);
        activateIntent.putExtra("regpwd", actParams.getRegistrationPassword());
        activateIntent.putExtra("serialnum", actParams.getSerialNumber());
        activateIntent.putExtra("regurl", actParams.getRegistrationUrl());
        activateIntent.setAction(OnlineActivation.class.getName());
        startActivity(activateIntent);
        // Finishing removes this short-lived screen from the back stack, so backing out of
        // OnlineActivation does not land here again.
        finish();

      } else if (params instanceof OfflineTransactionUrlParams) {
        LogDelegate.logInfo(getClass().getName(), "Parsing transaction launch link.");

        // Get the serial number of the identity used to decrypt the URL parameters.
        OfflineTransactionUrlParams txnParams = (OfflineTransactionUrlParams) params;

        // Attempt to get the identity using the serial number.
        TokenIdentity id = Identities.getInstance().getBySerialNumber(txnParams.getSerialNumber());
        // A null result means no stored identity has this serial number, so the transaction cannot
        // be decrypted and the user sees the no-identity message.
        if (id == null) {
          LogDelegate.logError(getClass().getName(), "Attempt to decrypt QR code for an unknown identity.");
          // Like every error dialog here, the activity stays open until the button is pressed; the
          // listener then closes the dialog and finishes the activity.
          DialogUtils.error(this, getString(R.string.scan_qr_code_no_identity_error_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              dialog.cancel();
              finish();
            }
          });
        } else {
          // Now that the identity is found, attempt to decrypt the QR code.
          try {
            // Decryption uses the identity that owns the serial number and may throw any of the
            // three exceptions caught below, each mapped to its own message.
            Transaction txn = id.getBaseIdentity().getOfflineTransactionFromUrlParams(this, txnParams);
            IGTransaction igTransaction = new IGTransaction(txn);
            // Only the transaction id travels in the intent below; the transaction itself is
            // registered with TransactionManager first so TransactionProcess has something to look
            // up by that id.
            TransactionManager.getInstance().addTransaction(igTransaction);

            Intent txnIntent = new Intent(this, TransactionProcess.class);
            txnIntent.putExtra("txnid", txn.getTransactionId());
            startActivity(txnIntent);
            finish();

          } catch (MacMismatchException ex) {
            LogDelegate.logError(getClass().getName(), "The computed MAC does not match the expected value", ex);
            DialogUtils.error(this, getString(R.string.scan_qr_code_tampered_error_msg), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();
                finish();
              }
            });

          } catch (BadBase64EncodingException ex) {
            LogDelegate.logError(getClass().getName(), "Unable to decode encrypted launch link parameters due to bad Base-64 encoding.", ex);
            DialogUtils.error(this, getString(R.string.scan_qr_code_no_transaction_error_msg), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();
                finish();
              }
            });
          } catch (IdentityGuardMobileException ex) {
            // Any other SDK failure during decryption reuses the no-identity message rather than a
            // separate one.
            LogDelegate.logError(getClass().getName(), "There was an error while trying to parse the URL contained in the QR code.", ex);
            DialogUtils.error(this, getString(R.string.scan_qr_code_no_identity_error_msg), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();
                finish();
              }
            });
          }
        }

      } else if (params instanceof SecureOfflineActivationUrlParams) {
        LogDelegate.logInfo(getClass().getName(), "Parsing activation QR code launch link.");

        // Saved in the field because decryption has to wait until onFinishedDialog delivers the
        // password.
        actParams = (SecureOfflineActivationUrlParams) params;
        // A prompt restored after a rotation is not shown a second time.
        if (getSupportFragmentManager().findFragmentByTag(getString(R.string.secure_activation_password_prompt_title)) == null) {
          // The tag checked above is the prompt title string, the same tag promptForPassword shows
          // the fragment under, so the two must stay in step or a second prompt would appear after
          // recreation.
          promptForPassword();
        }

      } else {
        // If we get here, we don't know how to handle the link.
        LogDelegate.logWarning(getClass().getName(), "Attempt to parse an unknown launch link type failed.");
        // An unrecognised parameter type is reported with an info dialog, not an error dialog, but
        // it still finishes the activity.
        DialogUtils.info(this, getString(R.string.parse_launch_link_unknown_type), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            dialog.dismiss();
            finish();
          }
        });
      }

    } catch (InvalidLaunchLinkException ex) {
      // Caught before the generic handler below; both show the same unknown-type message,
      // differing only in what is logged.
      LogDelegate.logError(getClass().getName(), "The launch link provided is invalid.", ex);
      DialogUtils.error(this, getString(R.string.parse_launch_link_unknown_type), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
          dialog.cancel();
          finish();
        }
      });

    } catch (final Exception ex) {
      // Catches runtime exceptions as well, so any failure while parsing or dispatching ends in a
      // dialog instead of an uncaught crash.
      LogDelegate.logError(getClass().getName(), "There was an error while trying to parse the launch link.", ex);
      DialogUtils.error(this, getString(R.string.parse_launch_link_unknown_type), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          dialog.dismiss();
          finish();
        }
      });
    }
  }

  /**
   * Prompts the user for the password that protects the secure activation
   */
  private void promptForPassword() {
    // Put together a dialog for getting the password from the user.
    FragmentManager fragmentManager = getSupportFragmentManager();
    // A new fragment is built on each call; onCreate calls this only when no fragment with the
    // prompt tag is already attached.
    PasswordInputDialogFragment inputDialogFragment = new PasswordInputDialogFragment();

    String passwordMessage = getString(R.string.secure_activation_password_prompt_text);

    // Put the title and the prompt message as arguments to the fragment.
    Bundle argBundle = new Bundle();
    // The title travels as a resource id while the message travels as an already resolved string,
    // so the fragment must read "title" with getInt and "message" with getString.
    argBundle.putInt("title", R.string.secure_activation_password_prompt_title);
    argBundle.putString("message", passwordMessage);
    inputDialogFragment.setArguments(argBundle);

    // Show the fragment as a dialog.
    inputDialogFragment.show(fragmentManager, getResources().getString(R.string.secure_activation_password_prompt_title));
  }

  /**
   * Gets called back when the {@link PasswordInputDialogFragment} has finished, returning the user's password as the
   * <tt>content</tt> parameter.
   *
   * @param content   The user's input (the password in this case), or null if the dialog was cancelled.
   */
  @Override
  public void onFinishedDialog(String content) {
    // Null (a cancelled dialog) and whitespace-only input both skip decryption and fall to the
    // else branch, which finishes without an error; for example "   " trims to "" and simply
    // closes the screen.
    if (content != null && !content.trim().equals("")) {
      try {
        // Decrypts the parameters saved by onCreate; the exceptions it throws are the ones handled
        // by the catch blocks at the end of this method.
        OfflineActivationUrlParams activationParams = actParams.decryptUsingPassword(content);
        // The policy is checked in two steps: first whether activation is allowed on this device
        // at all, then whether the token needs TEE storage; only tokens passing both reach
        // OfflineActivation.
        if (!activationParams.getMobileSecurityPolicy().isActivationOrUsageAllowed()) {
          // The suffix stays empty when no serial number was decrypted, so the log line still
          // reads as a sentence; with serial "123" it becomes " with serial number 123".
          String serialNumberSuffix = "";
          if (activationParams.getSerialNumber() != null) {
            serialNumberSuffix = " with serial number " + activationParams.getSerialNumber();
          }
          LogDelegate.logInfo(getClass().getName(), "Mobile security policy does not allow for soft token" + serialNumberSuffix + " to be activated on an unsecured device");
          DialogUtils.error(QuickLinkActivity.this, getString(R.string.unsecured_device_activation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              dialog.cancel();
              finish();
            }
          });
        } else if (activationParams.getMobileSecurityPolicy().getTeePolicy().isAtLeastRequired()) {
          // Tokens whose TEE policy is required or stricter are refused on this QR path and
          // reported with their own message.
          LogDelegate.logError(getClass().getName(), "Cannot activate a soft token which requires TEE storage using QR activation");
          DialogUtils.error(QuickLinkActivity.this, getString(R.string.tee_error_qr), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              dialog.cancel();
              finish();
            }
          });
        } else {
          Intent activateIntent = new Intent(this, OfflineActivation.class);
          activateIntent.putExtra("ac", activationParams.getActivationCode());
          activateIntent.putExtra("serialnum", activationParams.getSerialNumber());
          activateIntent.putExtra("regurl", activationParams.getRegistrationUrl());
          activateIntent.setAction(OfflineActivation.class.getName());
          // Besides the "ac", "serialnum" and "regurl" extras, the security policy is passed as a
          // bundle so OfflineActivation receives the same policy that was checked above.
          activateIntent.putExtra("policy", activationParams.getMobileSecurityPolicy().getBundle());
          startActivity(activateIntent);
          finish();
        }
      } catch (MacMismatchException ex) {
        LogDelegate.logError(getClass().getName(), "The computed MAC does not match the expected value.", ex);
        // A MAC mismatch gets the tampered-link message, unlike the two failures below, which
        // share the invalid-link message.
        DialogUtils.error(this, getString(R.string.secure_activation_tampered_error_msg), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            dialog.cancel();
            finish();
          }
        });
      } catch (BadBase64EncodingException ex) {
        LogDelegate.logError(getClass().getName(), "Unable to decode encrypted launch link parameters due to bad Base-64 encoding.", ex);
        DialogUtils.error(this, getString(R.string.secure_activation_invalid_link_error), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            dialog.cancel();
            finish();
          }
        });
      } catch (IdentityGuardMobileException ex) {
        // Any other SDK failure during decryption or policy reading is shown with the same
        // invalid-link message as bad Base-64 input.
        LogDelegate.logError(getClass().getName(), "There was an error while trying to parse the offline activation URL.", ex);
        DialogUtils.error(this, getString(R.string.secure_activation_invalid_link_error), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            dialog.cancel();
            finish();
          }
        });
      }
    } else {
      // Nothing was entered into the password field so the activation was canceled.
      finish();
    }
  }

}
