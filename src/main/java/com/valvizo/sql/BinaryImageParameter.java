package com.valvizo.sql;

/** A BinaryImageParameter is a query parameter that holds a binary image for a field. */
public class BinaryImageParameter extends QueryParameter {
    
    /** Create an empty BinaryImageParameter. */
    public BinaryImageParameter() {
    }

    /** Create a BinaryImageParameter by storing a FieldDescriptor and the binary image.
        @param fd A FieldDescriptor.
        @param binaryImage The binary image that will be assigned to this parameter. */
    public BinaryImageParameter(FieldDescriptor fd, byte[] binaryImage) {
        super(fd);
        // The array is stored as the right value, which getBytes reads back.
        setRightValue(binaryImage);
    }
    
    /** BinaryImageParameter is a dynamic query parameter.
        @return True. */
    @Override
    public boolean isDynamic() {
        return true;
    }
    
    /** Get the binary image stored as right value in this parameter.
        @return The binary image. */
    public byte[] getBytes() {
        // The cast holds because the constructor stores a byte array as the right value; any other
        // type stored there through the superclass would throw ClassCastException here.
        return (byte[])getRightValue();
    }
}
