package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 	Excepción del widget, para indicar que ha habido algún error en el proceso.
 * 	La cadena de la excepción describe el error.
 */
public class WidgetException extends RuntimeException implements Parcelable
{
	/** Identificador de serilización */
	private static final long serialVersionUID = 1L;

	/**
	 * Null after the no-argument constructor. writeToParcel then throws, since getValue rejects a
	 * null type.
	 */
	private WidgetExceptionType _exceptionType;

	private String _message;


	/** Constructor compatible con serialización */
	public WidgetException(){};
	
	/** Constructor compatible con RuntimeException */
	public WidgetException(String msg, Throwable _throwable) 
	{
		super(msg, _throwable);
		_message = msg;
		_exceptionType = WidgetExceptionType.Unknown;
	}

	/** Constructor sin parámetros para RuntimeException */
	public WidgetException(WidgetExceptionType exceptionType)
	{
		super("");
		_exceptionType = exceptionType;
		_message = "";
	}
	/** Constructor para RuntimeException */
	public WidgetException(WidgetExceptionType exceptionType, String message) 
	{
		super(message);
		_exceptionType = exceptionType;
		_message = message;
	}

	public WidgetExceptionType getExceptionType()
	{
		return _exceptionType;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_message);
		// Only the message and the type cross the parcel. The cause and the stack trace are not
		// carried.
		dest.writeInt(WidgetExceptionType.getValue(_exceptionType));
	}
	
	public static final Parcelable.Creator<WidgetException> CREATOR = new Parcelable.Creator<WidgetException>() 
	{
		public WidgetException createFromParcel(Parcel in) 
		{
			final String message = in.readString();
			// Codes with no matching type decode as Unknown, and a null message becomes a
			// placeholder text.
			WidgetExceptionType exc = WidgetExceptionType.getEnum(in.readInt());
			if (exc == null)
				exc = WidgetExceptionType.Unknown;
			final String outMessage = message == null? "<Exception message was null>" : message;
		
			return new WidgetException(exc, outMessage);
		}

		public WidgetException[] newArray(int size) 
		{
			return new WidgetException[size];
		}
	};
}
