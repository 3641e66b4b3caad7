/*
 * Tab button whose image is swapped through setBg, which looks up imageTabButton among the view's
 * children.
 */
package ru.telsalor.zemgo.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.telsalor.zemgo.R;

public class TabButtonView extends RelativeLayout {

	TextView counter;
    
    /**
     * Unlike the one-argument constructor, this one inflates nothing, so imageTabButton must come
     * from the XML content for setBg to find it.
     */
    public TabButtonView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
    public TabButtonView(Context context) {
        super(context);

        addView(View.inflate(context, R.layout.tab_button, null));
    }
    
    public void setBg(int res){
    	((ImageView)findViewById(R.id.imageTabButton)).setImageResource(res);
    }
}
