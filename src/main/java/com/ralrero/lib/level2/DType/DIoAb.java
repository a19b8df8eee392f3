/*
 * Binds DIo to byte[] and forwards each constructor to the matching DIo constructor.
 */
package com.ralrero.lib.level2.DType;

public class DIoAb
        extends
            DIo< byte[] >
{
    public DIoAb()
    {
        super();
    }

    public DIoAb(
            final byte[]    aValueRef
    )
    {
        super( aValueRef );
    }
}
