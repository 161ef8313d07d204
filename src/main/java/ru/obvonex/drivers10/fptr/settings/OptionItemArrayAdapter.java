/*
 * Turns a list of OptionItem settings into list rows: each row gets a layout chosen by the item's
 * type, and widget listeners write user edits back into the same OptionItem objects held in the
 * list. getView picks and inflates the layout, fills the caption and hint for every row except
 * headers, then casts the item to the subclass that matches its type and binds the editor widget.
 * Widgets reach their item through the tag set on them, and text fields store their value only
 * when they lose focus. One shared field, focusedPosition, is updated from the listeners of all
 * rows, and folder rows hand control to the hosting activity, which must be a SettingsActivity.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.obvonex.drivers10.fptr.R;

public class OptionItemArrayAdapter extends ArrayAdapter<OptionItem> {

    /**
     * Used for system services, as the context of spinner adapters, for onContentChanged refreshes
     * and, cast to SettingsActivity, for the folder chooser.
     */
    private final Activity activity;
    /**
     * The same list given to the superclass; getView indexes it by position directly, so it must
     * stay in step with the adapter's contents.
     */
    private final List<OptionItem> list;
    /**
     * Stays -1 until a checkbox change or a focus gain in an edit field stores that row's position
     * here.
     */
    private int focusedPosition = -1; // Хранение позиции активного объекта на экране

    public OptionItemArrayAdapter(Activity activity, List<OptionItem> list) {
        super(activity, R.layout.fptr_option_item_text, list);
        this.activity = activity;
        this.list = list;
    }

    /**
     * The incoming view is never reused, so each call inflates a fresh row with fresh listeners.
     * The item's type must match its class (itHeader to OptionItemHeader, itSpinner to
     * OptionItemSpinner and so on), or the casts below throw ClassCastException.
     */
    @Override
    public View getView(final int currentPosition, final View view, ViewGroup parent) {

        // Варианты представления параметров
        LayoutInflater inflater  = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Выбираем нужный вариант отображения параметра
        int layoutId;
        // itLineChooseFolder shares the line-edit layout. itDevice has its own layout but no case
        // in the second switch, so such rows get only caption and hint.
        switch (list.get(currentPosition).getType())
        {
            case itCheckBox:
                layoutId = R.layout.fptr_option_item_checkbox; break;
            case itNumericEdit :
                layoutId = R.layout.fptr_option_item_numeric_edit; break;
            case itDevice:
                layoutId = R.layout.fptr_option_item_device; break;
            case itSpinner:
                layoutId = R.layout.fptr_option_item_spinner; break;
            case itLineEdit:
                layoutId = R.layout.fptr_option_item_line_edit; break;
            case itLineChooseFolder:
                layoutId = R.layout.fptr_option_item_line_edit; break;
            case itHeader:
                layoutId = R.layout.fptr_option_item_header; break;
            default:
                // Reached by itNone.
                layoutId = R.layout.fptr_option_item_text; // Отображение только текстовок (без редактирование значений)
        }
        // attachToRoot is false because the list view adds the returned row to the parent itself.
        View itemView = inflater.inflate(layoutId, parent, false);

        // Отображаем текстовку и пояснение к параметру
        if (list.get(currentPosition).getType() != OptionItem.itemType.itHeader)
        {
            // Every non-header layout must contain both ids; otherwise findViewById returns null
            // and setText throws.
            TextView textView = itemView.findViewById(R.id.text);
            TextView textHintView = itemView.findViewById(R.id.textHint);

            textView.setText(list.get(currentPosition).getText());
            textHintView.setText(list.get(currentPosition).getTextHint());
        }

        // Выбираем нужный параметр
        switch (list.get(currentPosition).getType())
        {
            // Обрабатываем текстовые заголовки
            case itHeader:
            {
                // A header row gets no click or long-click handling, and its title comes from
                // getValueAsString rather than getText.
                OptionItemHeader pos = (OptionItemHeader)list.get(currentPosition);
                itemView.setOnClickListener(null);
                itemView.setOnLongClickListener(null);
                itemView.setLongClickable(false);
                TextView headerView = itemView.findViewById(R.id.header);
                headerView.setText(pos.getValueAsString());
                break;
            }
            // Обрабатываем CheckBox
            case itCheckBox:
            {
                OptionItemCheckbox pos = (OptionItemCheckbox)list.get(currentPosition);
                CompoundButton compoundButton = itemView.findViewById(R.id.checkBox);
                compoundButton.setChecked(pos.isChecked());
                // The tag links the button to its item, and the callback updates the item through
                // that tag.
                compoundButton.setTag(pos);
                // The listener is attached after setChecked, so showing the stored state does not
                // call back into the item or move focusedPosition.
                compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ((OptionItemCheckbox)buttonView.getTag()).setChecked(isChecked);
                            focusedPosition = currentPosition;
                    }
                });

                break;
            }
            // Обработка числовой строки редактирования
            case itNumericEdit:
            {
                // Находим нужный объект
                final OptionItemNumericEdit pos = (OptionItemNumericEdit)list.get(currentPosition);
                // Получаем из макета объекты для редактирования значения
                final EditText edit = itemView.findViewById(R.id.edit);
                // Отображаем значение в объекте
                edit.setText(pos.getEdit());
                // The focus listener reads the item back from this tag when saving.
                edit.setTag(pos);

                // Clearing focus on Done fires the focus listener, which is what saves the typed
                // number. The handler returns true for every action, so other editor actions are
                // consumed as well.
                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }
                        return true;
                    }
                });

                // Перехватываем изменение фокуса и получение пользователем доступа к редактированию
                edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // The typed text reaches the item only here, on focus loss; a field that
                        // never loses focus leaves the item unchanged.
                        EditText e = (EditText)view;
                        if (!hasFocus)
                        {
                            // Сохраняем значение текстового объекта
                            ((OptionItemNumericEdit)view.getTag()).setEdit(e.getText().toString());
                        }
                        else
                        {
                            // Устанавливаем что фокус получает в данный момент объект
                            focusedPosition = currentPosition;
                        }
                    }
                });
                break;
            }
            // Обработка строки редактирования
            case itLineEdit:
            {
                // Same binding as the numeric field, applied to an OptionItemLineEdit.
                final OptionItemLineEdit pos = (OptionItemLineEdit)list.get(currentPosition);
                // Получаем из макета объекты для редактирования значения
                final EditText edit = itemView.findViewById(R.id.edit);

                // Отображаем значение в объекте
                edit.setText(pos.getEdit());
                edit.setTag(pos);

                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }
                        return true;
                    }
                });

                // Перехватываем изменение фокуса и получение пользователем доступа к редактированию
                edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        EditText e = (EditText)view;
                        if (!hasFocus)
                        {
                            // Сохраняем значение текстового объекта
                            ((OptionItemLineEdit)view.getTag()).setEdit(e.getText().toString());
                        }
                        else
                        {
                            // Устанавливаем что фокус получает в данный момент объект
                            focusedPosition = currentPosition;
                        }
                    }
                });
                break;
            }
            // Обработка строки редактирования
            case itLineChooseFolder:
            {
                // Folder rows have no editor-action handler, so the soft keyboard's Done gets the
                // platform's default handling.
                final OptionItemLineChooseFolder pos = (OptionItemLineChooseFolder)list.get(currentPosition);
                // Получаем из макета объекты для редактирования значения
                final EditText edit = itemView.findViewById(R.id.edit);

                // Отображаем значение в объекте
                edit.setText(pos.getEdit());
                edit.setTag(pos);
                // A disabled field cannot take focus, so the folder dialog below cannot open for
                // it.
                edit.setEnabled(pos.getEnable());

                // Перехватываем изменение фокуса и получение пользователем доступа к редактированию
                edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Gaining focus opens the folder chooser instead of starting text editing;
                        // the cast fails if the adapter was built with any activity other than
                        // SettingsActivity.
                        if (hasFocus)
                        {
                            // Получаем линк на настройки
                            SettingsActivity activity = (SettingsActivity) OptionItemArrayAdapter.this.activity;
                            // Выводим диалог выбора папки
                            activity.ChooseFolderClick(view);
                        }
                        else
                        {
                            // Сохраняем значение текстового объекта
                            ((OptionItemLineChooseFolder)view.getTag()).setEdit(pos.getEdit());
                        }
                    }
                });
                break;
            }
            // Если есть выпадающий список
            case itSpinner:
            {
                final OptionItemSpinner pos = (OptionItemSpinner)list.get(currentPosition);
                Spinner spinner = itemView.findViewById(R.id.spinner);
                // адаптер
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_item, pos.getNames());
                // Entries are pos.getNames(), so a selection index maps directly to a position in
                // that list.
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setPrompt(pos.getPrompt());
                // Устанавливаем выбранное значение
                spinner.setSelection(pos.getSelectedItem());
                // Задаем обработчик выбора значения
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // записываем выбранное значение
                        pos.setSelectedItem(position);
                        // Делаем обновление экрана
                        activity.onContentChanged();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Напрасно, т.к. всегда что-то должно быть выбрано
                        pos.setSelectedItem(-1);
                    }
                });
            break;
            }
        }

        // The new row returned here replaces whatever view the list passed in.
        return itemView;
    }
}
