/*
 * A caption span named "strikeOut" over the range start to end, carrying a flag that turns
 * strike-out on or off; toString appends the flag to the base text.
 */
package com.meicam.sdk;

public class NvsStrikeOutSpan extends NvsCaptionSpan
{
    private boolean isStrikeOut;

    /**
     * Leaves isStrikeOut at its default of false.
     */
    public NvsStrikeOutSpan(int start, int end)
    {
        super("strikeOut", start, end);
    }

    public NvsStrikeOutSpan(int start , int end , boolean isStrikeOut)
    {
        super("strikeOut" , start , end ) ;
        this.isStrikeOut = isStrikeOut ;
    }

    public boolean isStrikeOut()
    {
        return isStrikeOut;
    }

    public void setStrikeOut(boolean isStrikeOut)
    {
        this.isStrikeOut = isStrikeOut;
    }

    @Override
    public String toString()
    {
        return super.toString() + " NvsStrikeOutSpan{" + "isStrikeOut=" + isStrikeOut + '}';
    }
}
