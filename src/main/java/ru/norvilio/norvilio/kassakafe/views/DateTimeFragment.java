/*
 * A dialog that turns a chosen day and time into a wait, in minutes from now. Button 0 picks
 * today, with the slider spanning from the current time to 23:59. Buttons 1–7 pick that many days
 * ahead, with the slider spanning a whole day from midnight. Enter stores timewait as text in
 * mainActivity.inputText, then reports "date edited" to the host; Back reports "date back".
 * onAttach requires the host to implement the listener, and onCreate needs it to be a
 * MainActivity.
 */
package ru.norvilio.norvilio.kassakafe.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.utils.DateUtils;

public class DateTimeFragment extends DialogFragment {

    private Context appContext;
    private MainActivity mainActivity;
    private String dateEdit, timeEdit, dateTime;
    /**
     * num is the day offset (0–7) and timewait is the resulting wait in minutes. allMinutes is the
     * span of the full slider, and nowMinutes is the minutes since midnight at the last
     * currentTimeSet call.
     */
    private int num, timewait, hourNow, minutNow, endHour, endMinutes, allMinutes, nowMinutes;
    private TextView tvDateTime;

    public DateTimeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        appContext = mainActivity.getApplicationContext();
        // num is still its default 0 here, so this gives today's date. The trailing space in the
        // pattern separates the date from the time.
        dateEdit = DateUtils.getDatePlus("yyyy-MM-dd ", num * 1440);
        timeEdit = DateUtils.getCurrentDate("HH:mm:ss");
        dateTime = dateEdit + timeEdit;
        timewait = 0;
        num = 0;
        currentTimeSet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_date, container, false);
        tvDateTime = v.findViewById(R.id.tvDateTime);
        tvDateTime.setText(dateTime);

        Button b0 = v.findViewById(R.id.button0);
        Button b1 = v.findViewById(R.id.button1);
        // One day is 1440 minutes, so buttons 1–7 are labelled with the dates 1 to 7 days ahead
        // (4320 is 3 days).
        b1.setText(DateUtils.getDatePlus("yyyy-MM-dd", 1440));
        Button b2 = v.findViewById(R.id.button2);
        b2.setText(DateUtils.getDatePlus("yyyy-MM-dd", 2880));
        Button b3 = v.findViewById(R.id.button3);
        b3.setText(DateUtils.getDatePlus("yyyy-MM-dd", 4320));
        Button b4 = v.findViewById(R.id.button4);
        b4.setText(DateUtils.getDatePlus("yyyy-MM-dd", 5760));
        Button b5 = v.findViewById(R.id.button5);
        b5.setText(DateUtils.getDatePlus("yyyy-MM-dd", 7200));
        Button b6 = v.findViewById(R.id.button6);
        b6.setText(DateUtils.getDatePlus("yyyy-MM-dd", 8640));
        Button b7 = v.findViewById(R.id.button7);
        b7.setText(DateUtils.getDatePlus("yyyy-MM-dd", 10080));
        Button be = v.findViewById(R.id.buttonEnter);
        Button bb = v.findViewById(R.id.buttonBack);
        SeekBar sb = v.findViewById(R.id.seekBar);

        b0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTimeSet();
                num = 0;
                setDateTime();
            }
        });
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A future day measures the slider from midnight over a full 1440 minutes.
                // nowMinutes is left as it was, because it is needed to subtract the time already
                // passed today.
                clearTimeSet();
                num = 1;
                setDateTime();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTimeSet();
                num = 2;
                setDateTime();
            }
        });
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTimeSet();
                num = 3;
                setDateTime();
            }
        });
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTimeSet();
                num = 4;
                setDateTime();
            }
        });
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTimeSet();
                num = 5;
                setDateTime();
            }
        });
        b6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTimeSet();
                num = 6;
                setDateTime();
            }
        });
        b7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTimeSet();
                num = 7;
                setDateTime();
            }
        });
        be.setOnClickListener(view -> {
            // inputText is set before the callback, so the host can read it while handling "date
            // edited".
            mainActivity.inputText = String.valueOf(timewait);
            onButtonPressed("date edited");
        });
        bb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed("date back");
            }
        });

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is treated as a percentage, with integer division. At 22:30 today,
                // allMinutes is 89, so 50% gives 89*50/100 = 44 minutes. That makes itogminut
                // 30+44 = 74, which shows 23:14 with a timewait of 44.
                int minut = allMinutes * i / 100;
                int itogminut = minutNow + minut;

                int hourNew = hourNow;
                int minutNew = minutNow;
                int secondNew = 0;

                if (itogminut >= 60) {
                    hourNew = hourNew + itogminut / 60;
                    minutNew = itogminut % 60;
                    // On a future day, 100% gives 1440 minutes past midnight, and this wraps hour
                    // 24 to 0, shown as 0:00:00.
                    if (hourNew >= 24) {
                        hourNew = hourNew % 24;
                    }
                } else {
                    minutNew = itogminut % 60;
                }

                // The hour is not zero-padded, so the text reads like "9:05:00".
                timeEdit = String.format("%d:%02d:%02d", hourNew, minutNew, secondNew);
                dateTime = dateEdit + timeEdit;
                if (num == 0) {
                    timewait = minut;
                } else {
                    // Counts whole days, then the chosen minute of that day, minus the minutes
                    // already past today. For num 2 at 50% with nowMinutes 1350, that is
                    // 2880+720−1350 = 2250.
                    timewait = 1440 * num + minut - nowMinutes;
                }
                tvDateTime.setText(dateTime);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return v;
    }

    private void currentTimeSet() {
        endMinutes = 0;
        endHour = 24;

        Calendar cal = Calendar.getInstance();
        hourNow = cal.get(Calendar.HOUR_OF_DAY);
        minutNow = cal.get(Calendar.MINUTE);
        if (endHour < hourNow) endHour = endHour + 24;

        endMinutes = endMinutes + endHour * 60;
        nowMinutes = hourNow * 60 + minutNow;
        // The −1 makes the slider end at 23:59. For 22:30, that is 1440−1350−1 = 89.
        allMinutes = endMinutes - nowMinutes - 1;
    }

    private void clearTimeSet() {
        hourNow = 0;
        minutNow = 0;
        allMinutes = 1440;
        timewait = 0;
    }

    /**
     * Resets timewait to whole days before any slider move, and shows the current clock time next
     * to the chosen date.
     */
    public void setDateTime() {
        timewait = 1440 * num;
        dateEdit = DateUtils.getDatePlus("yyyy-MM-dd ", timewait);
        timeEdit = DateUtils.getCurrentDate("HH:mm:ss");
        dateTime = dateEdit + timeEdit;
        tvDateTime.setText(dateTime);
    }

    private OnFragmentInteractionListener mListener;

    /**
     * Does nothing while the fragment is detached, since mListener is null then.
     */
    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener throws at once, rather than failing later on a
        // button press.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }
}
