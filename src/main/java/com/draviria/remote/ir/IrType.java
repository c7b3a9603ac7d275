package com.draviria.remote.ir;

import com.draviria.ResourceIds;

public enum IrType {
    ANY(ResourceIds.DeviceStateIds.ir_type_any, ResourceIds.DeviceStateIds.ir_type_any), INTERNAL(ResourceIds.DeviceStateIds.ir_type_internal, ResourceIds.DeviceStateIds.ir_type_internal_desc), EXTERNAL_ANYMOTE(ResourceIds.DeviceStateIds.ir_type_anymote, ResourceIds.DeviceStateIds.ir_type_anymote_desc), EXTERNAL_ZMOTE(ResourceIds.DeviceStateIds.ir_type_zmote, ResourceIds.DeviceStateIds.ir_type_zmote_desc);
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
