/*
 * Wraps a DIo<Integer> so callers set and read plain ints, boxing on set and unboxing on get. Both
 * getters check value.isValid() first: get() falls back to DEF_VAL, which is 0, and get(aDefVal)
 * falls back to the caller's default, so intValue() is reached only for a valid value.
 */
package com.ralrero.lib.level2.DType;

public class DIoInt
{
    public final static int     DEF_VAL     = 0;

    private DIo<Integer>        value;


    public DIoInt()
    {
        value               = new DIo<>();
    }

    public DIoInt(
            final int aValue
    )
        {
        value               = new DIo<>( (new Integer( aValue )) );
    }

    public void     set(
            final int       aData
    )
    {
        value.set( new Integer( aData ) );
    }

    public int      get()
    {
        if  ( value.isValid() == false )
        {
                return( DEF_VAL );
        }

        return( value.get().intValue() );
    }

    public boolean      isValid()
    {
        return( value.isValid() );
    }

    public int      get(
            final int       aDefVal
    )
    {
        if  ( value.isValid() == false )
        {
            return( aDefVal );
        }

        return( value.get().intValue() );
    }

}
