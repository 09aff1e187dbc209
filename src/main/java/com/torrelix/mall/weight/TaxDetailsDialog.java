/*
 * A transparent dialog showing the goods tax and the freight tax as amounts prefixed with "¥",
 * formatted by StringUtils.float45 and closed by its confirm button or an outside touch. It shows
 * itself from its constructor, so creating it is enough to display it.
 */
package com.torrelix.mall.weight;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.StringUtils;

public class TaxDetailsDialog extends Dialog implements View.OnClickListener {

    private TextView tv_goods_tax;
    private TextView tv_freight_tax;
    private TextView tv_sure;
    public TaxDetailsDialog(Context context, float goods_tax, float freight_tax) {
        super(context, R.style.Transparent);
        setContentView(R.layout.dialog_tax_details);
        // show() is called before the views are looked up; setContentView has already inflated
        // them, so findViewById still finds them.
        show();
        tv_sure = (TextView) findViewById(R.id.tv_sure);
        tv_sure.setOnClickListener(this);
        tv_goods_tax = (TextView)findViewById(R.id.tv_goods_tax);
        // Both amounts are passed through StringUtils.float45 and prefixed with the yuan sign.
        tv_goods_tax.setText("¥" + StringUtils.float45(goods_tax));
        tv_freight_tax = (TextView)findViewById(R.id.tv_freight_tax);
        tv_freight_tax.setText("¥" + StringUtils.float45(freight_tax));
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_sure:
                dismiss();
                break;
        }
    }
}
