/*
 * Kinds of IR transmitter the app can use, each with string resources for a display name and a
 * description. ANY uses its name resource for both.
 */
package com.draviria.remote.ir;

import com.draviria.remote.phone.R;

public enum IrType {
    ANY(R.string.ir_type_any, R.string.ir_type_any), INTERNAL(R.string.ir_type_internal, R.string.ir_type_internal_desc), EXTERNAL_ANYMOTE(R.string.ir_type_anymote, R.string.ir_type_anymote_desc), EXTERNAL_ZMOTE(R.string.ir_type_zmote, R.string.ir_type_zmote_desc);
    private int nameResId;
    private int descResId;
    IrType(int name, int desc){
        this.nameResId = name;
        this.descResId = desc;
    }
    public int getNameResId(){
        return this.nameResId;
    }
    public int getDescResId(){
        return this.descResId;
    }
}
