/*
 * Edits two system settings stored in a property-list file whose path comes from the fragment
 * arguments: a Monday-start checkbox ("mondayStart") and a holiday-country spinner
 * ("holidayCode"). onCreateView fills the spinner from a string array, then interactSettings shows
 * the stored values and attaches listeners. These listeners write and save only when the file
 * exists, and they mark bSettingChanged. On dismissal, a change makes the current MainActivity
 * reset all its controllers.
 */
package com.zenvitec.palu.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.zenvitec.palu.MainActivity;
import com.zenvitec.palu.R;
import com.zenvitec.palu.util.PListUtil;
import com.zenvitec.palu.util.TaskUtil;

import java.io.File;

public class SystemDialogFragment extends AbsDialogFragment {
    CheckBox m_mondayStartCheckBox;
    CheckBox m_checkbox3;
    Spinner m_spinner;
    protected int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    protected boolean bFullScreen = true;

    boolean bSettingChanged = false;

    /**
     * The path goes into the arguments bundle under "settingpath", so it is still there when the
     * system recreates the fragment.
     */
    public static SystemDialogFragment newInstance(String settingPath) {
        SystemDialogFragment f = new SystemDialogFragment();

        // 設定ファイルのパスを引数で渡す
        Bundle args = new Bundle();
        args.putString("settingpath", settingPath);
        f.setArguments(args);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.system_dialog,container);
        view.findViewById(R.id.cmd_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialog.dismiss();

            }
        });
        m_mondayStartCheckBox = (CheckBox) view.findViewById(R.id.checkbox1);
        m_spinner = (Spinner) view.findViewById(R.id.spinner1);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(TaskUtil.getApplicationContext(),
                R.array.holiday_countries, R.layout.spinner_item_black);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spinner.setAdapter(adapter);

        // Must run after the checkbox and spinner are found and the adapter is set, because it
        // writes their initial state and listeners.
        interactSettings();
        return view;
    }

    protected void interactSettings() {
        Bundle args = getArguments();
        String settingPath = args.getString("settingpath");
        // The file is wrapped even if it does not exist. Reads then fall back to defaults, and the
        // listeners below skip every write.
        final PListUtil setting = new PListUtil(new File(settingPath));
        // 0:US, 1:JP, 2:その他
        int selectPos = 0;

        // 設定が無い場合は月曜始まりでない、アメリカの祝日として表示する
        boolean bMondayStart = setting.getBoolean("mondayStart", false);
        m_mondayStartCheckBox.setChecked(bMondayStart);
        String sHolidayCode = (String)setting.get("holidayCode");
        if (sHolidayCode == null) {
            sHolidayCode = MainActivity.HOLIDAYCODE_DEFAULT;
        }
        // The comparison ignores case: "jp" selects 1, while "NONE" or any other code selects 2.
        // When the code is missing, MainActivity.HOLIDAYCODE_DEFAULT goes through the same
        // mapping.
        if (!sHolidayCode.equalsIgnoreCase("US")) {
            if (sHolidayCode.equalsIgnoreCase("JP")) {
                selectPos = 1;
            } else {
                selectPos = 2;
            }
        }
        m_spinner.setSelection(selectPos);
        m_mondayStartCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(setting!=null && setting.exists()) {
                    setting.put("mondayStart", ((CheckBox)v).isChecked());
                    setting.saveAtomically();
                    bSettingChanged = true;
                }
            }
        });

        // A one-element array lets the anonymous listener update the last saved position.
        final int[] storedPos = { selectPos };
        m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                if(setting!=null && setting.exists() ) {
                    // 保存済みの項目と異なる項目が選ばれた時のみ値を更新する
                    if (position != storedPos[0]) {
                        // A position equal to the stored one is skipped, which also ignores the
                        // callback triggered by setSelection. Position 2 always writes "NONE",
                        // replacing any other stored code.
                        storedPos[0] = position;
                        if(position == 0) {
                            // US JP以外は強制NONE
                            setting.put("holidayCode", "US");
                        } else if (position == 1 ) {
                            setting.put("holidayCode", "JP");
                        } else {
                            setting.put("holidayCode", "NONE");
                        }
                        setting.saveAtomically();
                        bSettingChanged = true;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // 設定が変わっていればコントローラをリセット
        Activity act = TaskUtil.getInstance().getCurrentActivity();
        // Controllers are reset only when a value was actually saved and the current activity is a
        // MainActivity.
        if(bSettingChanged && act!=null && act instanceof MainActivity) {
            ((MainActivity) act).resetAllControllers();
        }
        super.onDismiss(dialog);
    }
}
