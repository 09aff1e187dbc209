/*
 * Supplies wheel item labels from a list, using the name of each Province, City or District
 * element.
 */
package com.torrelix.mall.wheel;

import android.content.Context;

import com.torrelix.mall.vo.City;
import com.torrelix.mall.vo.District;
import com.torrelix.mall.vo.Province;

import java.util.List;

/**
 * The simple Array wheel adapter
 * 
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
    
    // items
    private List<T> mList;
    
    /**
     * Constructor
     * 
     * @param context the current context
     * @param list the items
     */
    public ArrayWheelAdapter(Context context, List<T> list) {
        super(context);
        
        mList = list;
    }
    
    @Override
    public CharSequence getItemText(int index) {
		// An out-of-range index, or an element of any other type, falls through to the "暂无数据"
		// text; for example, a three-item list asked for index 3 returns that text.
		if (index >= 0 && index < mList.size()) {
            T data = mList.get(index);
			if (data instanceof Province){
                return ((Province) data).getName();
			}else if (data instanceof City){
                return ((City) data).getName();
			}else if (data instanceof District){
                return ((District) data).getName();
            }
		}
		return "暂无数据";
    }
    
    @Override
    public int getItemsCount() {
        // A null list counts as zero items.
        return mList!=null?mList.size():0;
    }
}
