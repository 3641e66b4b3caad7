/*
 * An auto-complete field that suggests city names from a local cities database and turns the typed
 * name into a city id.
 */
package ru.telsalor.zemgo.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import ru.telsalor.zemgo.utils.db.CitiesDataBase;

public class CityView extends AutoCompleteTextView {
    CitiesDataBase base;
    
    public CityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        base = new CitiesDataBase(context);
        // Without the database no adapter is set, so the field offers no suggestions.
        if (base.isDB()) {
            String[] field = new String[2];
            field[0] = "name";
            setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, base.getCity(field)));
        }
    }

    public int getIdByCity(String cityName){
        // Null or empty text maps to id 0 without a database lookup.
        return cityName == null || cityName.equals("") ? 0 : base.getIdByCity(cityName);
    }
    
    public int getCityId(){
        return getIdByCity(getText().toString());
    }
    
    public void close() {
        if (base != null)
            base.close();
    }
}
