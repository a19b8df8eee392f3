/*
 * Carries one result, possibly null, back to a caller. A separate flag tells a value explicitly
 * set, even a null one, apart from no value at all.
 */
package com.ralrero.lib.level2.DType;

/**
 * Holds one value of type T for a method to hand back to its caller; null is allowed.
 */
public class DIo<T>
{
    private T           value;
    /**
     * Lets a stored null be told apart from a value that was never set.
     */
    private boolean     valid;

    public DIo()
    {
        value               = null;
        valid               = false;
    }

    public DIo(
            final T     aValue
    )
    {
        value               = aValue;
        valid               = true;
    }

    public void     set(
            final T     aValue
    )
    {
        value               = aValue;
        valid               = true;
    }

    public T        get()
    {
        return( value );
    }

    /** True once a value has been given, by the constructor or set. */
    public boolean  isValid()
    {
        return( valid );
    }
}
