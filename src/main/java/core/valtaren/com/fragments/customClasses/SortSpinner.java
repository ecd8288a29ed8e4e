package core.valtaren.com.fragments.customClasses;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import core.valtaren.com.R;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Spinner whose rows each carry a direction toggle. Flipping the toggle on the selected row
 * re-reports that row as a new selection.
 */
public class SortSpinner extends Spinner implements AdapterView.OnItemSelectedListener , OnCheckedChangeListener{
	private OnItemSelectedChangeListener mOnItemSelectedChangeListener;

	public SortSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
	}

	public SortSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SortSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SortSpinner(Context context, int mode) {
		super(context, mode);
	}

	public SortSpinner(Context context) {
		super(context);
	}

    /**
     * Set the adapter for this Spinner.
     */
    public void setAdapter(SortSpinner.SpinnerSortAdapter adapter) {
		// Wiring happens before super.setAdapter so the first rows created already report toggles.
		// The item listener is registered only here, which keeps the adapter cast in
		// onItemSelected valid.
		adapter.setParent(this);
		adapter.setOnCheckedChangeListener(this);
    	this.setOnItemSelectedListener(this);
    	super.setAdapter(adapter);
    }
    
	public void SetOnItemSelectedChangeListener(OnItemSelectedChangeListener listener){
		mOnItemSelectedChangeListener = listener;
	}


	/**
	 * <p>Callback method to be invoked when no item in the spinner have been selected.</p>
	 *
	 * @param parent The AdapterView that now contains no selected item.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		// Re-applies the current position without animation, so the spinner keeps showing it.
		this.setSelection(this.getSelectedItemPosition(), false);
		if(mOnItemSelectedChangeListener != null)
			mOnItemSelectedChangeListener.onNothingSelected(parent);
	}

	/**
	 * <p>Callback method to be invoked when an item in the spinner have been selected</p>
	 *
	 * @param parent The Spinner that received the click
	 * @param view The view within the AdapterView that was clicked
	 * @param position The position of the item that have been clicked, starting from 0
	 * @param id Id of the item
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(mOnItemSelectedChangeListener != null)
			mOnItemSelectedChangeListener.onItemSelected(parent, view, position, id,
					 (((SpinnerSortAdapter) parent.getAdapter()).isAscending(position)));
	}

	/**
	 * Gets all declared fields recursively from the class Type passed.
	 * @param clazz Starting Class Type
	 * @return <code>Vector<Field></code>
	 */
	public Vector<Field> getAllFields(Class<?> clazz) {

		// Fields come in superclass-first order. Shadowed names appear once per declaring class.
		return getAllFieldsRec(clazz, new Vector<Field>());
	}

	/**
	 * Helper method that goes recursively down the class graph and takes all parent fields
	 * @param clazz Class whose parent to walk
	 * @param vector Vector of discovered fields
	 * @return <code>Vector<Field></code>
	 */
	private Vector<Field> getAllFieldsRec(Class<?> clazz, Vector<Field> vector) {
		Class<?> superClazz = clazz.getSuperclass();
		if (superClazz != null) {
			getAllFieldsRec(superClazz, vector);
		}
		// add the fields declared by this class
		Field[] fields = clazz.getDeclaredFields();
		if (fields != null && fields.length > 0) {
			for (int i = 0; i < fields.length; i++) {
				vector.add(fields[i]);
			}
		}
		return vector;
	}
	/**
	 * Called when the checked state of a compound button has changed.
	 *
	 * @param buttonView The compound button view whose state has changed.
	 * @param isChecked  The new checked state of buttonView.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag must be the row position as a String, which is set by SpinnerSortAdapter. A
		// missing or non-numeric tag throws here.
		int pos = Integer.parseInt((String)buttonView.getTag());
		if(this.getSelectedItemPosition() == pos){
			//need internal cleanings... based on dropdown implementation there are two fields need reset to reload changes
			Vector<Field> fields = getAllFields(this.getClass());
			for(Field field : fields){

				if("mOldSelectedPosition".equals(field.getName())){
					field.setAccessible(true);
					try {
						field.setInt(this, INVALID_POSITION);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch(IllegalArgumentException e){
						e.printStackTrace();
					}
				}
				if("mDataChanged".equals(field.getName())){
					field.setAccessible(true);
					try {
						field.setBoolean(this, true);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch(IllegalArgumentException e){
						e.printStackTrace();
					}
				}

			}
			this.setSelection(pos, false);
		}
	}

    /**
     * Keeps one sort direction per item, all false at start. The context must be an Activity,
     * because the inflater is taken from it.
     */
    public static class SpinnerSortAdapter extends ArrayAdapter<String>{

        private Context context;
        private String[] objects;
        private int resource;
		private SortSpinner parent;
		private boolean sortDirections[];
		private OnCheckedChangeListener mOnCheckedChangeListener;

		public void setParent(SortSpinner parent){
			this.parent = parent;
		}

		public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener){
			mOnCheckedChangeListener = onCheckedChangeListener;
		}

        public SpinnerSortAdapter(Context context, int resource, String[] objects)
        {
            super(context, resource, objects);

            this.objects = objects;
            this.context = context;
            this.resource = resource;
			this.sortDirections = new boolean[objects.length];
        }

		/**
		 * position must be within 0..count-1, or the array index throws.
		 */
		public boolean getSortDirection(int position){
			return sortDirections[position];
		}

        @Override
        public View getDropDownView(int position, View convertView,ViewGroup parent) {

            View row=convertView;
            if (row==null)
            {
                LayoutInflater inflater=((Activity)context).getLayoutInflater();

                row=inflater.inflate(resource, parent, false);
            }

            TextView label=(TextView)row.findViewById(R.id.spinnerItemText);
            ToggleButton direction=(ToggleButton)row.findViewById(R.id.spinnerItemCheckBox);
			direction.setTag(String.valueOf(position));
			// Clear the old listener first. A recycled row could otherwise write this row's state
			// into another row's direction and fire a spurious toggle callback.
			direction.setOnCheckedChangeListener(null);
			direction.setChecked(this.sortDirections[position]);
			direction.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int pos = Integer.parseInt((String)buttonView.getTag());
					// The stored direction is updated before the spinner is told, so
					// onItemSelected already reads the new value.
					sortDirections[pos] = isChecked;
					if(mOnCheckedChangeListener != null)
						mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
				}
			});

            label.setText(objects[position]);

            return row;
        }

		public View getView(int position, View convertView,ViewGroup parent) {
			View row=convertView;
			if (row==null)
			{
				LayoutInflater inflater=((Activity)context).getLayoutInflater();
				row=inflater.inflate(R.layout.documents_sort_spinner, parent, false);
			}

			TextView label=(TextView)row.findViewById(R.id.spinnerItemText);
			ToggleButton direction=(ToggleButton)row.findViewById(R.id.spinnerItemCheckBox);
			direction.setTag(String.valueOf(position));
			direction.setChecked(this.sortDirections[position]);

			// The collapsed view shows the item with the sort_spinner_prefix string in front of
			// it. The dropdown rows show the bare item.
			label.setText(context.getResources().getString(R.string.sort_spinner_prefix) + objects[position]);

			return row;
		}

		boolean isAscending(int position) {
			return sortDirections[position];
		}
    }
}
