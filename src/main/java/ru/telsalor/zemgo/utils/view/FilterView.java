/*
 * A search filter panel that inflates the filter layout and fills two age spinners. As the user
 * changes the gender tabs, check boxes and spinners, it keeps the Search object up to date. The
 * search button reads every control again into Search, resets the page and hides the filter
 * through the fragment. It then closes the keyboard and passes Search to the listener. setListener
 * and setFragment must be called before the button is pressed, and finish closes the city field's
 * database.
 */
package ru.telsalor.zemgo.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.interfaces.OnSearchCompleteListener;
import ru.telsalor.zemgo.models.Search;
import ru.telsalor.zemgo.tabs.PeoplesFragment;

public class FilterView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener{

    /**
     * The context is static, so the most recently built FilterView's context is the one every
     * instance uses for adapters and the keyboard service.
     */
    private static Context context;
    private View view;
    private Search search; 
    private ArrayAdapter<String> adapterFrom, adapterTo;
    private Spinner from, to;
    private TextView man, woman, all;
    private CheckBox isOnline, withPhoto, withVerif;
    private Button searchButton;
    private CityView city;
    private OnSearchCompleteListener listener;
    private PeoplesFragment fr;
    
    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FilterView.context = context;
        init();
    }

    public void setListener(OnSearchCompleteListener listener){
        this.listener = listener;
    }
    
    private void init() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The layout is inflated with no parent, so its params are set by hand; otherwise addView
        // would apply the LinearLayout defaults.
        view = View.inflate(getContext(), R.layout.filter_screen, null);
        view.setLayoutParams(params);
        initUI(view);
        addView(view);
    }
    
    public void setFragment(PeoplesFragment fr){
        this.fr = fr;
    }
    
    private void initUI(View view) {
        this.search = Search.getInstance();
        
        List<String> fromNumbers = new ArrayList<>();
        // Ages run from Search.MIN_AGE to 90 inclusive; for a MIN_AGE of 18 that is 73 entries, at
        // positions 0 to 72.
        for (int i = Search.MIN_AGE; i < 91; i++) {
            fromNumbers.add(String.valueOf(i));    
        }
        
        // Both adapters share one list, so a given position means the same age in either spinner.
        adapterFrom = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, fromNumbers);
        adapterTo = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, fromNumbers);
        adapterFrom.setDropDownViewResource(R.layout.spinner_item);
        adapterTo.setDropDownViewResource(R.layout.spinner_item);
        from = (Spinner)view.findViewById(R.id.spinnerFrom);
        from.setAdapter(this.adapterFrom);
        to = (Spinner)view.findViewById(R.id.spinnerTo);
        to.setAdapter(this.adapterTo);
        // The "to" spinner starts on its last entry, the top age, so the initial range is the
        // widest.
        to.setSelection(fromNumbers.size() - 1);
        
        man = (TextView)view.findViewById(R.id.radioButtonMan);
        woman = (TextView)view.findViewById(R.id.radioButtonWoman);
        all = (TextView)view.findViewById(R.id.radioButtonAll);
        city = (CityView)view.findViewById(R.id.textCitySearch);
        
        // Gender 0 selects the woman tab, 1 the man tab, and any other value the all tab.
        if (search.gender == 0){
            woman.setSelected(true);
        }else if (search.gender == 1){
            man.setSelected(true);
        }else {
            all.setSelected(true);
        }
        
        isOnline = (CheckBox)view.findViewById(R.id.checkBoxIsOnline);
        withPhoto = (CheckBox)view.findViewById(R.id.checkBoxwWithPhoto);
        withVerif = (CheckBox)view.findViewById(R.id.checkBoxWithVerif);
        searchButton = (Button)view.findViewById(R.id.buttonSearch);
        
        
        from.setOnItemSelectedListener(this);
        to.setOnItemSelectedListener(this);
        
        man.setOnClickListener(this);
        woman.setOnClickListener(this);
        all.setOnClickListener(this);
        
        isOnline.setOnCheckedChangeListener(this);
        withPhoto.setOnCheckedChangeListener(this);
        withVerif.setOnCheckedChangeListener(this);
        
        searchButton.setOnClickListener(this);
        
        isOnline.setSelected(false);
    }

    @Override
    public void onClick(View view) {
        // The three gender views act as a radio group by hand: each click clears the other two,
        // selects itself and stores 1 for man, 0 for woman or 2 for all.
        switch (view.getId()) {
            case R.id.radioButtonMan:
                woman.setSelected(false);
                all.setSelected(false);
                man.setSelected(true);
                search.gender = 1;
                break;
            case R.id.radioButtonWoman:
                man.setSelected(false);
                all.setSelected(false);
                woman.setSelected(true);
                search.gender = 0;
                break;
            case R.id.radioButtonAll:
                woman.setSelected(false);
                man.setSelected(false);
                all.setSelected(true);
                search.gender = 2;
                break;
            case R.id.buttonSearch:
                // Paging restarts at 0, and every control is read again instead of relying on the
                // values the listeners stored.
                Search.getInstance().page = 0;
                search.page = 0;
                search.city = city.getText().toString();
                // The spinners list ages from 18, so the age shown is the position plus 18, the
                // same value onItemSelected writes.
                search.from = from.getSelectedItemPosition();
                search.from += Search.MIN_AGE;
                search.to = to.getSelectedItemPosition();
                search.to += Search.MIN_AGE;
                
                // The all tab is stored here as -1, while a click on it stores 2; initUI shows
                // both as all because it tests only 0 and 1.
                if (!all.isSelected())
                    search.gender = man.isSelected() ? 1 : 0;
                else
                    search.gender = -1;
                
                search.isOnline = isOnline.isChecked();
                search.withPhoto = withPhoto.isChecked();
                search.withVerif = withVerif.isChecked();
                // fr and listener are used here without checks, so both setters must have run
                // before a search, or a NullPointerException is thrown.
                fr.showFilter(false);
                MainBarView.showFilter = true;
                InputMethodManager imm = (InputMethodManager)context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(city.getWindowToken(), 0);
                listener.searchComplite(search);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        // Both spinners share this listener, so they are told apart by comparing their adapters.
        if (parent.getAdapter().equals(adapterFrom)){
            // Position 0 shows age 18.
            search.from = position + Search.MIN_AGE;
            // Example: with "to" at age 25, picking position 10 (age 28) in "from" moves "to" to
            // position 10, which reports age 28 back through this method, giving the range 28 to
            // 28.
            if (search.from > search.to){
                // Keeps the range ordered: when "from" passes "to", "to" is moved to the same
                // age.
                to.setSelection(position);
            }
        } else if (parent.getAdapter().equals(adapterTo)){
            search.to = position + Search.MIN_AGE;
            if (search.from > search.to){
                // Pulls "from" back to match "to" when the range is inverted.
                from.setSelection(position);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each check box writes into Search as it toggles; the search button reads them again
        // anyway.
        switch (buttonView.getId()) {
        case R.id.checkBoxIsOnline:
            search.isOnline = isChecked;
            break;
        case R.id.checkBoxwWithPhoto:
            search.withPhoto = isChecked;
            break;
        case R.id.checkBoxWithVerif:
            search.withVerif= isChecked;
            break;
        default:
            break;
        }
    }

    /**
     * Releases the cities database that the city field opened.
     */
    public void finish() {
        city.close();
    }
}
