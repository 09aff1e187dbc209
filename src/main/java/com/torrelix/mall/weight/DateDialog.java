/*
 * Shows a date picker and returns the chosen date, formatted yyyy-MM-dd, through
 * DialogListener.returnActivity. Constructing the dialog displays it at once, and init then sets
 * the picker and the title to today. Each picker change rewrites the title text, and the confirm
 * button reads the date back from that title, so the title is where the selection lives. Confirm
 * refuses any date that is not at least a day before now.
 */
package com.torrelix.mall.weight;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateDialog extends Dialog implements View.OnClickListener {

    private TextView tv_title;
    private DatePicker mDatePicker;
    /**
     * Holds the picker's date. It starts at the current moment and is moved by onDateChanged.
     */
    private Calendar mCalendar;
    private Context mContext;
    private DialogListener mDialogListener;

    public DateDialog(Context context, DialogListener dialogListener) {
        super(context, R.style.DatePicker);
        setContentView(R.layout.dialog_date);
        mContext = context;
        mDialogListener = dialogListener;
        setCanceledOnTouchOutside(true);
        // Constructing the dialog also shows it, so callers get a visible dialog without calling
        // show().
        show();
        init();
    }

    private void init() {
        mDatePicker = (DatePicker) findViewById(R.id.dp_date);
        tv_title = (TextView) findViewById(R.id.tv_title);
        mCalendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        tv_title.setText(sdf.format(mCalendar.getTime()));
        // 重设日期
        resetDate(mCalendar);
        // 取消
        TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);

        // 确定
        TextView tv_sure = (TextView) findViewById(R.id.tv_sure);
        tv_sure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_sure:
                // The selection is read from the title text, which the picker listener keeps in
                // yyyy-MM-dd form.
                String selectTime = tv_title.getText().toString();
                long selectUnixTime = TimeUtils.getUnixTime(selectTime);
                long currentUnixTime = System.currentTimeMillis() / 1000;
                // The date passes only if the chosen time plus 86400 seconds (one day) is at or
                // before now, in seconds. For example, with now at 1,000,000 and the choice at
                // 950,000, the sum is 1,036,400, which is larger, so the toast shows and the
                // dialog stays open.
                if (selectUnixTime + 86400 > currentUnixTime) {
                    Toast.makeText(mContext, "选择时间不能大于当前时间", Toast.LENGTH_SHORT).show();
                    return;
                }
                mDialogListener.returnActivity(selectTime);
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 重设日期
     *
     * @param calendar
     */
    private void resetDate(Calendar calendar) {
        mDatePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, as Calendar's are, so they pass
                        // straight to set. The time of day stays as getInstance gave it.
                        mCalendar.set(year, monthOfYear, dayOfMonth);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        tv_title.setText(sdf.format(mCalendar.getTime()));
                    }
                });
    }
}
