package fi.dormeza.rcssdk.utils;

import fi.dormeza.rcssdk.BuildConfig;
import fi.dormeza.rcssdk.RcsEngine;

public class RcsFields {
    // Debug logging tag
    private final static String DTAG = "RcsFields";

    /*
        Create new fields object
     */
    public RcsFields() {
        // handler is a native object that this instance owns; it is released only in finalize().
        handler = this.rcsCreateFields();
    }

    /*
        Create new Fields object as copy from \see src object.
     */
    public RcsFields(RcsFields src) {
        // Makes a native copy, so the two objects own separate handles and are destroyed on their
        // own.
        handler = this.rcsCreateFieldsCopy(src.handler);
    }

    // Generic destuctor
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Finalization runs on the GC finalizer thread, so that thread is registered with the
        // engine before the native destroy call.
        RcsEngine.registerThread();
        this.rcsDestroyFields(handler);
    }

    /*
        Copy all values from \see src object. Allows to overwrite field values if \see replace flag is true.
        Returns: integer status code of operation \see RcsStatusCodes.
     */
    public int copyFrom(RcsFields src, boolean replace) {
        // src must be non-null; only its handle is read, and src keeps ownership of it.
        return this.rcsCopyFields(handler, src.handler, replace);
    }

    /*
        Resets object to default state. In another words all field values will be removed.
     */
    public void reset() {
        this.rcsResetFields(handler);
    }

    /*
        Dumps object content to the log
     */
    public void dump() {
        // In release builds this method does nothing.
        if (BuildConfig.DEBUG) {
            this.rcsFieldsDump(handler);
        }
    }

    /*
        Update value of field \see id with int value \see value. Creates new field if needed.
        Returns: integer status code of operation \see RcsStatusCodes.
     */
    public int setValue(int id, int value) {
        return this.rcsSetIntValue(handler, id, value);
    }

    /*
        Update value of field \see id with string value \see value. Creates new field if needed.
        Returns: integer status code of operation \see RcsStatusCodes.
     */
    public int setValue(int id, String value) {
        return this.rcsSetStrValue(handler, id, value);
    }

    /*
        Returns integer value of field \see id or \see defaultValue if field type is not an integer or field is absent.
     */
    public int intValue(int id, int defaultValue) {
        // The native result is either empty (field absent) or {status, value}; for example {0, 42}
        // gives 42, and {nonzero, x} or {} gives defaultValue.
        final int[] res = this.rcsGetIntValue(handler, id);
        // check res.len: if parameter is absent it will be empty
        // res[0] status code: must be OK otherwise param is not an integer
        if (res.length == 2 && res[0] == 0) {
            return res[1];
        } else {
            return defaultValue;
        }
    }

    /*
        Returns string value of field \see id or null if field type is not a string or field is absent.
     */
    public String strValue(int id) {
        return this.rcsGetStrValue(handler, id);
    }

    /*
        Returns list of all field IDs available in this object.
     */
    public int[] list() {
        return this.rcsListFields(handler);
    }

    /*
        Returns count of values stored in this object.
     */
    public int length() {
        return this.rcsFieldsCount(handler);
    }

    /*
        Removes value associated with specified \see id.
        Returns: integer status code of operation \see RcsStatusCodes.
    */
    public int remove(int id) {
        return this.rcsRemoveValue(handler, id);
    }

    /*
        Returns TRUE if object contains value associated with \see id, FALSE otherwise.
    */
    public boolean hasValue(int id) {
        return this.rcsHasValue(handler, id);
    }

    /*
        Returns RCS-e field name by the specified \see id.
    */
    public static String getFieldName(int id) {
        return RcsFields.rcsDumpFieldName(id);
    }

    /*************************************************************************
        Private implementation.
    **************************************************************************/
    // JNI handler to managed object.
    private final long handler;

    // Constructor: construct fields class from JNI handler
    private RcsFields(long managed_hdl) {
        // Wraps an existing handle without copying it, and finalize() will destroy that handle, so
        // it must not be shared with another RcsFields.
        this.handler = managed_hdl;
    }


    /******************************************************************************************
        JNI API
    *******************************************************************************************/
    // Fields creation (JNI)
    private native long rcsCreateFields();
    private native long rcsCreateFieldsCopy(long src);
    private native void rcsDestroyFields(long hdl);

    // Fields fields (JNI)
    private native int rcsCopyFields(long dst, long src, boolean replace);
    private native void rcsResetFields(long hdl);
    private native void rcsFieldsDump(long hdl);

    // Fields values (JNI)
    private native int rcsSetIntValue(long hdl, int id, int val);
    private native int rcsSetStrValue(long hdl, int id, String val);

    // Fields accessors (JNI)
    private native String rcsGetStrValue(long hdl, int id);
    private native int[] rcsGetIntValue(long hdl, int id);
    private native int[] rcsListFields(long hdl);
    private native int rcsFieldsCount(long hdl);
    private native int rcsRemoveValue(long hdl, int id);
    private native boolean rcsHasValue(long hdl, int id);

    private native static String rcsDumpFieldName(int id);
}
