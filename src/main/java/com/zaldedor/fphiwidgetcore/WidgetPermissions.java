/*
 * Requests the camera runtime permission, checks whether it is declared and granted, and turns a
 * permission answer into an activity result. CheckPermissions or CheckPermissionsActivity starts
 * the request with code 2000. onRequestPermissionsResultMod takes the arguments an activity
 * receives for that request and finishes the activity with a PermissionResultType extra.
 */
package com.zaldedor.fphiwidgetcore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Check permission
 *
 */
public class WidgetPermissions
{

	/**
	 * Codes stored in the result Intent under "permission"; Settings_Denied is never set by this
	 * class.
	 */
	public enum PermissionResultType
	{
		Granted (0),
		Camera_Denied (1),
		Settings_Denied (2);

		private int _value;
		private PermissionResultType(int value)
		{
			_value = value;
		}
		public static int getValue(PermissionResultType exp)
		{
			Objects.requireNonNull(exp);
			return exp._value;
		}
		/**
		 * Returns the constant with the matching code, or null for an unknown code such as 5.
		 */
		public static PermissionResultType getEnum(int exp)
		{
			PermissionResultType[] arr = PermissionResultType.values();
			for (int i = 0; i < arr.length; ++i)
				if (arr[i]._value == exp)
					return arr[i];
			return null;
		}
	};

	/**
	 * Only on Android 6.0 (M) and later, where camera access is granted at runtime; the context
	 * must be an Activity or the cast throws ClassCastException.
	 */
	public static void CheckPermissions(Context context)
	{
		//ask for runtime permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{

			List<String> listPermissionsNeeded = new ArrayList<String>();
			listPermissionsNeeded.add(Manifest.permission.CAMERA);

			((Activity)context).requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),2000);

		}
	}

	/**
	 * Denied gives RESULT_CANCELED with Camera_Denied, otherwise RESULT_OK with Granted. Each pass
	 * calls setResult and finish, so with several permissions the last result stands; empty arrays
	 * leave the activity running. grantResults must be at least as long as permissions.
	 */
	public static void onRequestPermissionsResultMod(Activity context, int requestCode, String permissions[], int[] grantResults)
	{
		for (int i = 0; i < permissions.length; i++)
		{
			int result = grantResults[i];
			if (result == PackageManager.PERMISSION_DENIED)
			{
				// Denegado. El usuario no nos ha dado permiso. Avisamos y paramos la SDK
				WidgetPermissions.PermissionResultType resultType = WidgetPermissions.PermissionResultType.Camera_Denied;

				Intent resultIntent = new Intent();
				resultIntent.putExtra("permission",resultType);
				context.setResult(Activity.RESULT_CANCELED, resultIntent);
				context.finish();
			} else
			{
				// Permiso concedido. OK (debe continuar con la ejecución normal, aunque aquí retornaos ok y hacemos un finish)
				WidgetPermissions.PermissionResultType resultType = WidgetPermissions.PermissionResultType.Granted;

				Intent resultIntent = new Intent();
				resultIntent.putExtra("permission",resultType);
				context.setResult(Activity.RESULT_OK, resultIntent);
				context.finish();
			}
		}
	}

	public static void CheckPermissionsActivity(Activity context)
	{
		//ask for runtime permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{

			List<String> listPermissionsNeeded = new ArrayList<String>();
			listPermissionsNeeded.add(Manifest.permission.CAMERA);

			context.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),2000);

		}
	}

	/**
	 * True only when the manifest declares CAMERA and, from M on, it is also granted.
	 */
	public static boolean checkCameraPermission(Context context)
	{
		return hasPermission(context, Manifest.permission.CAMERA)
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
	}

	public static boolean hasPermission(Context context, String permission)
	{
		try
		{
			// GET_PERMISSIONS fills requestedPermissions with the manifest's declared permissions.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo (context.getPackageName(), PackageManager.GET_PERMISSIONS);

			// if app requests any permission it should be in the list
			if (packageInfo.requestedPermissions != null)
			{
				for (String p : packageInfo.requestedPermissions)
				{
					if (p.equals(permission))
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any lookup failure is printed and reported as not declared.
			e.printStackTrace();
		}

		return false;
	}
}
