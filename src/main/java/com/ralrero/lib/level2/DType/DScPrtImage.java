package com.ralrero.lib.level2.DType;

public class DScPrtImage {
    public int          m_width;
    public int          m_height;
    public byte[]       m_data;

    public DScPrtImage()
    {
        resetFields();
    }

    private void resetFields()
    {
        m_width     = -1;
        m_height    = -1;
        m_data      = null;
    }

    /**
     * Rounds up to whole bytes: width 12 gives 2, and the unset -1 gives 0.
     */
    public int  getWidthInByte()
    {
        return( ((m_width + 7) / 8) );
    }

}
