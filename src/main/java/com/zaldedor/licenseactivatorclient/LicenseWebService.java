/*
 * Sends one license operation as a SOAP 1.1 call through ksoap2 and flattens the reply into a
 * Bundle of strings. SendServerRequest builds the action from namespace plus operation name, adds
 * the two GetLicense properties, posts to SOAP_ADDRESS and converts an object response with
 * SOAPToBundle; a primitive response yields null. LicenseWebServiceAsync sets the public namespace
 * and address fields directly, and the operation and action fields are overwritten on each call.
 */
package com.zaldedor.licenseactivatorclient;

import android.os.Bundle;

import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LicenseWebService {

        public String WSDL_TARGET_NAMESPACE;
        public String SOAP_ADDRESS;
        private String SOAP_ACTION;
        private LicenseWebServiceOperation OPERATION_NAME;

        public LicenseWebService() {
            // Defaults used unless LicenseWebServiceAsync replaces them.
            WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
            SOAP_ADDRESS = "https://licensemobile.vendor.example/v3.0/LicenseMobileService.asmx";
        }

        public LicenseWebService(String WSDLTargetNamespace, String SOAPAddress) {
            WSDL_TARGET_NAMESPACE = WSDLTargetNamespace;
            SOAP_ADDRESS = SOAPAddress;
        }

        Bundle Call(LicenseData data) throws Exception {
            return SendServerRequest(data);
        }

        /**
         * Only the first element of params is read; calling with none throws
         * ArrayIndexOutOfBoundsException.
         */
        protected Bundle SendServerRequest(LicenseData... params) throws Exception {
            OPERATION_NAME = params[0].getLicenseWebServiceOperation();
            // No separator is inserted, so the namespace must supply the trailing slash before the
            // operation name.
            SOAP_ACTION = WSDL_TARGET_NAMESPACE+LicenseWebServiceOperation.getName(OPERATION_NAME);

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, LicenseWebServiceOperation.getName(OPERATION_NAME));

            // Undefined adds no properties and is still sent.
            switch (OPERATION_NAME)
            {
                case GetLicense:
                    request.addProperty("activationKey", params[0].getLicenseActivationKey());
                    request.addProperty("hostid", params[0].getLicenseRequestData());
                    break;
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            // Switches ksoap2 to the encoding style that .NET web services expect.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS);
            Bundle ret = null;
            try
            {
                    httpTransport.call(SOAP_ACTION, envelope);

                    // A fault reply becomes an Exception carrying the fault string, which
                    // doInBackground turns into a CommunicationError result.
                    if (envelope.bodyIn instanceof Exception) {
                            SoapFault fault = (SoapFault)envelope.bodyIn;
                            throw new Exception(fault.faultstring);
                    }

                    // A primitive response is not converted, so the method then returns null.
                    if(envelope.getResponse() instanceof SoapObject)
                    {
                            SoapObject so = (SoapObject)envelope.getResponse();

                            ret = SOAPToBundle(so);
                    }
                    else if(envelope.getResponse() instanceof SoapPrimitive)
                    {
                            // primitive responses are not converted
                    }    

            }catch (Exception ex){
                    throw ex;
            }
            return ret;    
    }

    /**
     * Reads one level deep: each nested object property contributes its own child properties, and
     * each primitive property is added under its own name, with later entries overwriting earlier
     * ones of the same name. E.g. a reply holding ResultCode 1 and ResultData x becomes a Bundle
     * with "ResultCode" = "1" and "ResultData" = "x".
     */
    private Bundle SOAPToBundle(SoapObject so) throws JSONException
    {
            Bundle result = new Bundle();

            int propertysize = so.getPropertyCount();
            for (int i = 0; i < propertysize; i++)  
            {  
                    // One PropertyInfo is reused for each getPropertyInfo call in this iteration.
                    PropertyInfo pi = new PropertyInfo(); 

                    if(so.getProperty(i) instanceof SoapObject)
                    {
                            SoapObject objInside = (SoapObject) so.getProperty(i);
                                    int property = objInside.getPropertyCount();
                                    for (int j = 0; j < property; j++)  
                                    {
                                        objInside.getPropertyInfo(j, pi);
                                        // Values are stored as strings through toString.
                                        result.putString(pi.name, pi.getValue().toString());
                                    }

                    }
                    else if(so.getProperty(i) instanceof SoapPrimitive){
                        so.getPropertyInfo(i, pi);

                        String Key = pi.getName();
                        String Value = pi.getValue().toString();

                        result.putString(Key, Value);
                    }
            }
            return result;
    }
}
