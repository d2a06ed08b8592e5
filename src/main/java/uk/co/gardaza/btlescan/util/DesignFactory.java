/*
 * Builds Android views in code for settings screens: a title and content row inflated from a
 * layout, titled grids of bold toggle buttons, and an untitled grid of day toggles sized from a
 * given pixel width. Each toggle is wrapped in its own FrameLayout whose layout params carry the
 * button's size and margins. The grid methods call the single-button builders once for each name.
 * A single instance keeps the application context, so every view is built from that context rather
 * than from an activity.
 */
package uk.co.gardaza.btlescan.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import uk.co.gardaza.btlescan.R;

public class DesignFactory {
	private static DesignFactory ourInstance;
	/**
	 * Static and set from getApplicationContext, so it outlives any activity; later getInstance
	 * calls ignore their context argument.
	 */
	private static Context m_Context;
	public static DesignFactory getInstance(Context i_Context) {
		if(ourInstance == null){
			ourInstance = new DesignFactory(i_Context.getApplicationContext());
		}
		
		return ourInstance;
	}

	private DesignFactory(Context i_Context) {
		m_Context = i_Context;
	}
	
	/**
	 * Inflates with attachToRoot false, so the parent only supplies layout params and the caller
	 * must add the returned view itself.
	 */
	public View creatDetailRaw(ViewGroup viewGroup, String i_Title, String i_Content){
		
		
		View view = LayoutInflater.from(m_Context).inflate(R.layout.raw_general_details, viewGroup, false);
		TextView pulseTitle = (TextView)view.findViewById(R.id.title);
		TextView pulseContent = (TextView)view.findViewById(R.id.content);
		pulseTitle.setText(i_Title);
		pulseContent.setText(i_Content);
		
		return view;
	}
	
	/**
	 * Fixed-size variant: a 95 by 35 dp button with margins of 2 dp left, 15 dp top, 15 dp right
	 * and none below, each converted to pixels for the current screen density.
	 */
	public FrameLayout createSingleToggleButton(String unitValue, int drawable) {
        ToggleButton button = new ToggleButton(m_Context);
        button.setBackground(m_Context.getResources().getDrawable(drawable));
        
        // Set the toggle text style to bold
        SpannableString spanString = new SpannableString(unitValue);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        
        // Set each of the interested toggle states to the pretty spanString
        button.setText(spanString);
        button.setTextOff(spanString);
        button.setTextOn(spanString);
        
        Resources r = m_Context.getResources();
        float pxW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, r.getDisplayMetrics());
        float pxH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());
        float pxMR = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
        float pxML = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        float pxMU = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
        
        button.setWidth((int)pxW);
        button.setHeight((int)pxH);
        // setTextSize(float) takes scaled pixels, so 16 follows the user's font-size setting.
        button.setTextSize(16);
        button.setTextColor(m_Context.getResources().getColorStateList(R.color.toggle_text_color));
        
        FrameLayout fl = new FrameLayout(m_Context);
        // The WRAP_CONTENT values are overwritten below with the button's pixel size, so the frame
        // reserves exactly the button area plus its margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.height = (int) pxH;
        params.width = (int) pxW;
        params.setMargins((int) pxML, (int) pxMU, (int) pxMR, 0);
        fl.addView(button, params);
        
        return fl;
    }
	
	/**
	 * Width-driven variant: the button gets width/7 minus width/147, computed in float. For
	 * example, width 1050 gives 150 - 7.14 = 142.86, which is cast to 142 pixels; width is already
	 * in pixels, not dp.
	 */
	public FrameLayout createSingleToggleButton(String unitValue, int drawable, float width) {
        ToggleButton button = new ToggleButton(m_Context);
        button.setBackground(m_Context.getResources().getDrawable(drawable));
        
        // Set the toggle text style to bold
        SpannableString spanString = new SpannableString(unitValue);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        
        // Set each of the interested toggle states to the pretty spanString
        button.setText(spanString);
        button.setTextOff(spanString);
        button.setTextOn(spanString);
        
        Resources r = m_Context.getResources();
        float pxW = width/7 - width/7/7/3;
        // Height and margins are smaller than in the fixed variant: 30 dp tall, 1 dp on each side
        // and 10 dp on top.
        float pxH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
        float pxMR = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
        float pxML = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
        float pxMU = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        
        button.setWidth((int)pxW);
        button.setHeight((int)pxH);
        button.setTextSize(16);
        button.setTextColor(m_Context.getResources().getColorStateList(R.color.toggle_text_color));
        
        FrameLayout fl = new FrameLayout(m_Context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.height = (int) pxH;
        params.width = (int) pxW;
        params.setMargins((int) pxML, (int) pxMU, (int) pxMR, 0);
        fl.addView(button, params);
        
        return fl;
    }
	
	/**
	 * Inflates a titled grid, sets its column count, then adds one fixed-size toggle per name in
	 * array order, so names fill each row left to right and wrap after i_NumberOfColumns; an empty
	 * array gives a title over an empty grid.
	 */
	public View creatGeneralSettigsRaw(ViewGroup viewGroup, String i_Title, int i_NumberOfColumns, String[] i_ToggleNames, int drawable) {
		
		View view = LayoutInflater.from(m_Context).inflate(R.layout.raw_title_gridlayout, viewGroup, false);
        TextView pulseTitle = (TextView)view.findViewById(R.id.title);
        GridLayout gridContent = (GridLayout)view.findViewById(R.id.toggle_grid_values);
        gridContent.setColumnCount(i_NumberOfColumns);
        for (String s : i_ToggleNames) {
            gridContent.addView(createSingleToggleButton(s, drawable));
        }
        pulseTitle.setText(i_Title);

        return view;
    }
	
	/**
	 * Works like the titled grid but without a title, and uses the day toggles; width is passed on
	 * unchanged as the layout width in pixels.
	 */
	public View createWeeklyDaysRaw(ViewGroup viewGroup, int i_NumberOfColumns, String[] i_ToggleNames, int drawable, int width) {
		
				
		View view = LayoutInflater.from(m_Context).inflate(R.layout.raw_gridlayout, viewGroup, false);
        GridLayout gridContent = (GridLayout)view.findViewById(R.id.toggle_grid_values);
        gridContent.setColumnCount(i_NumberOfColumns);
        for (String s : i_ToggleNames) {
            gridContent.addView(createSingleToggleButtonForDay(s, drawable, width));
        }

        return view;
    }
	
	/**
	 * Differs from the float-width variant in using int division and in being unclickable. Layout
	 * width 1050 gives 1050/7 = 150, 150/7 = 21 and 21/3 = 7, so the button is 143 pixels wide
	 * instead of 142.
	 */
	public FrameLayout createSingleToggleButtonForDay(String unitValue, int drawable, int layoutWidth) {
        ToggleButton button = new ToggleButton(m_Context);
        button.setBackground(m_Context.getResources().getDrawable(drawable));
        
        // Set the toggle text style to bold
        SpannableString spanString = new SpannableString(unitValue);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        
        // Set each of the interested toggle states to the pretty spanString
        button.setText(spanString);
        button.setTextOff(spanString);
        button.setTextOn(spanString);
        
        // With clicks off, taps do not flip the checked state; it changes only through calls from
        // code.
        button.setClickable(false);
        
        Resources r = m_Context.getResources();
        float pxW = layoutWidth/7 - layoutWidth/7/7/3;
        float pxH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
        float pxMR = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
        float pxML = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
        float pxMU = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        
        button.setWidth((int)pxW);
        button.setHeight((int)pxH);
        button.setTextSize(14);
        button.setTextColor(m_Context.getResources().getColorStateList(R.color.toggle_text_color));
        
        FrameLayout fl = new FrameLayout(m_Context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.height = (int) pxH;
        params.width = (int) pxW;
        params.setMargins((int) pxML, (int) pxMU, (int) pxMR, 0);
        fl.addView(button, params);
        
        return fl;
    }
	
}
