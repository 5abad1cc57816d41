package com.zaldedor.sdk.matcher;

/**
 * Wraps native user data. Matcher.evaluateUser returns objects of this type.
 */
public class UserInfo 
{
    private long ptr;

    //Carga de liberria nativa
    static 
    {
        System.loadLibrary("FPhi.Matcher");
    }

    public UserInfo()
    {
    	ptr = nCreate();
    }

    public UserInfo(long ptrNativo)
    {
    	// Stored as given and later passed to nDestroy by finalize, so this object takes over
    	// ending that native object's life.
    	ptr = ptrNativo;
    }

    public UserInfo(UserInfo other)
    {
		if(other == null)
		{
			throw new NullPointerException();
		}
		
    	// The handle from nCreate2 is the one this object owns and destroys.
    	ptr = nCreate2(other.ptr);
    }
    
    // Finalizador para controlar que cuando ya no hacen falta los recursos nativos se eliminen
    @Override
    protected void finalize() throws Throwable 
    {
        // The native object is released before the superclass finalizer runs.
        nDestroy(ptr);
      
        super.finalize();
    } 
    
    public float getEyeGlassesScore()
    {
    	return nGetEyeGlassesScore(ptr);
    }
    
    public void setEyeGlassesScore(float score)
    {
    	// Writes only to the native object, with no range check on the score.
    	nSetEyeGlassesScore(ptr, score);
    }
    
    /**
     * Obtiene la calidad de la plantilla.
     * 
     * @return devuelve la calidad de la plantilla.
     */
	public float getTemplateScore()
	{
		return nGetTemplateScore(ptr);
	}
	
	public void setTemplateScore(float score)
	{
		// Writes only to the native object, with no range check on the score.
		nSetTemplateScore(ptr, score);
	}
    

    //Metodos nativos
    private native long nCreate();
    private native long nCreate2(long other);
    private native void nDestroy(long ptr);
    private native float nGetEyeGlassesScore(long ptr);
    private native void nSetEyeGlassesScore(long ptr, float score);
    private native float nGetTemplateScore(long ptr);
    private native void nSetTemplateScore(long ptr, float score);
}
