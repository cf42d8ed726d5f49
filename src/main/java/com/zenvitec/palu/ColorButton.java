/*
 * Pairs a palette button's normal and selected drawable resource IDs with the pen color, as a hex
 * string, that the button selects.
 */
package com.zenvitec.palu;

// カラーパレット用
public class ColorButton {
    int _resId;
    int _selectedResId;
    String _strokeColor;
    public ColorButton(int resId,int selectedResId,String strokeColor)
    {
        _resId = resId;
        _selectedResId = selectedResId;
        _strokeColor = strokeColor;
    }
}
