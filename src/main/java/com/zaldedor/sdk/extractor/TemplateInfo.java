package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Class that stores recognition template information
 */
public class TemplateInfo
{
    /**
     * The native library must be loaded before any native method here is called. This static block
     * runs once, when the class is first initialized.
     */
    static
    {
        System.loadLibrary("FPhi.Extractor");
    }

    public native long nCreate();
    public native long nCreate2(long otherPtr);
    public native void nDestroy(long ptr);
    public native float nGetEyeGlassesScore(long ptr);	
    public native void nSetEyeGlassesScore(long ptr, float eyeGlassesScore);
    public native float nGetTemplateScore(long ptr);
    public native void nSetTemplateScore(long ptr, float score);

    /**
     * The instance takes over the given pointer. finalize destroys it, so the pointer must not be
     * handed to a second instance or freed elsewhere.
     */
    public TemplateInfo(long ptr)
    {
        _ptr = ptr;
    }

    /**
     * Deletes the allocated native pointer
     */
    @Override
    protected void finalize() throws Throwable
    {
		// Every instance destroys its pointer here, including those wrapping a raw pointer. Two
		// instances holding the same pointer would destroy it twice.
		nDestroy(_ptr);
        super.finalize();
    }

    /**
     * Creates a new instance of the {@link TemplateInfo} class
     */
    public TemplateInfo()
    {
        _ptr = nCreate();
    }

    /**
     * Creates a new instance of the {@link TemplateInfo} class copying the data from another instance
     * @param templateInfo Another instance to be copied
     */
    public TemplateInfo(TemplateInfo templateInfo)
    {
        // Throws NullPointerException before the other instance's pointer is read.
        Objects.requireNonNull(templateInfo);
        _ptr = nCreate2(templateInfo._ptr);
    }

    /**
     * Returns the native object pointer
     * @return Returns the native object pointer
     */
    public long getPtr()
    {
        return _ptr;
    }

    /**
     * Eye glasses score
     * @return Eye glasses score
     */
    public float getEyeGlassesScore()
    {
        return nGetEyeGlassesScore(_ptr);
    }
    /**
     * Eye glasses score
     * @param eyeGlassesScore Eye glasses score
     */
    public void setEyeGlassesScore(float eyeGlassesScore)
    {
        nSetEyeGlassesScore(_ptr, eyeGlassesScore);
    }
    /**
     * Template quality score
     * @return Template quality score
     */
    public float getTemplateScore()
    {
        return nGetTemplateScore(_ptr);
    }
    /**
     * Template quality score
     * @param templateScore Template quality score
     */
    public void setTemplateScore(float templateScore)
    {
        nSetTemplateScore(_ptr, templateScore);
    }

    /**
     * Native object pointer
     */
    private long _ptr;
}
