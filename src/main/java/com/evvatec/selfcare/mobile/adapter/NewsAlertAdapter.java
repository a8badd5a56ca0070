/*
 * Lists news alert providers as checkboxes and subscribes or unsubscribes the account stored under
 * "selected_account" when a box is clicked. Each row's checkbox carries the provider id and its
 * row position as tags, and one shared listener reads them back. Checking a box first asks for a
 * DAILY or MONTHLY plan, then for confirmation, and only then does activateNews subscribe;
 * unchecking unsubscribes at once. Both paths wait on a background task, flip the box back on
 * failure, report the outcome in a dialog, and record success in the NewsAlert array that getView
 * draws from.
 */
package com.evvatec.selfcare.mobile.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.model.NewsAlert;
import com.evvatec.selfcare.mobile.util.GlobalVariableManager;
import com.evvatec.selfcare.mobile.util.Utility;

import java.text.MessageFormat;

public class NewsAlertAdapter extends BaseAdapter{
	Context context;
	private NewsAlert[] news;
	
	public NewsAlertAdapter(Context context,NewsAlert[] news){
		this.context=context;
		this.news=news;
	}

	/**
	 * Shared by every row, so its fields hold the latest click's values, which the dialog
	 * callbacks it creates read again later.
	 */
	private View.OnClickListener clickListner=new View.OnClickListener() {

		// Result of the latest call made from this listener; each dialog's Activate button sets it
		// again.
		boolean isSuccess;
		String providerId;
		String mobileNumber;
		// Plan title picked from the popup menu, "DAILY" or "MONTHLY", sent to subscribeTo as the
		// type.
		String type="";
		CheckBox option;
		
		@Override
		public void onClick(final View buttonView) {
			// The clicked view is the checkbox itself, since getView sets the listener on it.
			// findViewById matches a view against its own id first, so option is that same
			// checkbox.
			option=(CheckBox) buttonView.findViewById(R.id.level_three_checkbox);
			providerId=(String) option.getTag(R.string.OBJECT_TAG_KEY);
			mobileNumber=GlobalVariableManager.getInstance().get("selected_account").toString();
			
			if(option.isChecked()){
				// PopupMenu exists from API level 11, so older devices get a dialog whose two
				// buttons stand for the plans.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					
					PopupMenu pMenue=new PopupMenu(context, buttonView);
					Menu m=pMenue.getMenu();
					// Item ids 1 and 2 are not read; only the item title is used.
					m.add(0, 1, 0, "DAILY");
					m.add(0, 2, 0, "MONTHLY");
					pMenue.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							type=item.getTitle().toString();
							final AlertDialog.Builder newsConfirm=new AlertDialog.Builder(context);
							newsConfirm.setTitle("Please Confirm Your Selection");
							newsConfirm.setMessage(MessageFormat.format("Do you want to activate {0}?", option.getText().toString()));
							// Cancel only unchecks the box; the NewsAlert entry needs no change
							// because it was never set active.
							newsConfirm.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									option.setChecked(false);
								}
							});
							newsConfirm.setPositiveButton("Activate", new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isSuccess=activateNews(mobileNumber, providerId, type,option);
								}
							});
							newsConfirm.create().show();
							return false;
						}
					});
					
					pMenue.show();
				}else{
					AlertDialog.Builder mAlert=new AlertDialog.Builder(context);
					// On this path the negative button is DAILY and the positive one MONTHLY; each
					// opens the same confirmation with its plan fixed.
					mAlert.setTitle("News Alert Type.").setMessage("Please select a news alert type.").setNegativeButton("DAILY", new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final AlertDialog.Builder newsConfirm=new AlertDialog.Builder(context);
							newsConfirm.setTitle("Please Confirm Your Activation.");
							newsConfirm.setMessage(MessageFormat.format("Do you want to activate '{0}'?", option.getText().toString()));
							newsConfirm.setNegativeButton("Cancle", new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									option.setChecked(false);

								}
							});
							newsConfirm.setPositiveButton("Activate", new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isSuccess=activateNews(mobileNumber, providerId, "DAILY", option);
								}
							});
							newsConfirm.create().show();
						}
					});
					mAlert.setPositiveButton("MONTHLY", new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final AlertDialog.Builder newsConfirm=new AlertDialog.Builder(context);
							newsConfirm.setTitle("Please Confirm Your Activation.");
							newsConfirm.setMessage(MessageFormat.format("Do you want to activate '{0}'?", option.getText().toString()));
							newsConfirm.setNegativeButton("Cancle", new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									option.setChecked(false);
								}
							});
							newsConfirm.setPositiveButton("Activate", new android.content.DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isSuccess=activateNews(mobileNumber, providerId, "MONTHLY", option);
								}
							});
							newsConfirm.create().show();
						}
					});
					mAlert.create().show();
				}
			}else{
				try {
					// get() waits for the unsubscribe to finish; a SelfcareError yields false, and
					// its message is toasted.
					isSuccess=new AsyncTask<String, Void, Boolean>() {

						String error=null;

						@Override
						protected Boolean doInBackground(String... params) {
							boolean success=false;
							try {
								success=Utility.unSubscribeFrom(params[0], params[1],context);
							} catch (SelfcareError e) {
								error=e.getMessage();
								e.printStackTrace();
							}
							return success;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if(error!=null){
								Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							}
						}

					}.execute(mobileNumber,providerId).get();
					// The click has already cleared the box, so a failed unsubscribe flips it back
					// to checked.
					if(!isSuccess){
						option.setChecked(!option.isChecked());
					}
					
					String service=option.getText().toString();
					Utility.showAlertDialog(isSuccess?MessageFormat.format("{0} has been successfully deactivated for your mobile number.", service):MessageFormat.format("{0} failed to deactivate.", service), context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Only the unsubscribe path has its result here. A subscription updates the model in
			// activateNews, once the user has chosen and the call has returned.
			if(isSuccess && !option.isChecked()){
				// The position tag set in getView picks the NewsAlert entry, so a later redraw of
				// this row shows it inactive.
				news[(Integer)buttonView.getTag(R.string.OBJECT_POSITION_TAG_KEY)].setActive(option.isChecked());
			}
		}
	};

	/**
	 * Subscribes the account to the provider with the given plan and waits for the background
	 * task. On failure it flips the checkbox back; on success it marks the NewsAlert at the
	 * checkbox's position tag active, so redraws keep the box checked. Returns false when the call
	 * fails or the wait throws.
	 */
	private boolean activateNews(String mobileNumber,String providerId,String type,CheckBox option){
		boolean isSuccess=false;
		try {
			isSuccess=new AsyncTask<String, Void, Boolean>() {

				String error=null;

				@Override
				protected Boolean doInBackground(String... params) {
					boolean success=false;
					try {
						success=Utility.subscribeTo(params[0], params[1], params[2],context);
					} catch (SelfcareError e) {
						error=e.getMessage();
						e.printStackTrace();
					}
					return success;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if(error!=null){
						Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
					}
				}

			}.execute(mobileNumber,providerId,type).get();
			if(!isSuccess){
				option.setChecked(!option.isChecked());
			}else{
				news[(Integer)option.getTag(R.string.OBJECT_POSITION_TAG_KEY)].setActive(true);
			}
			String service=option.getText().toString();
			Utility.showAlertDialog(isSuccess?MessageFormat.format("{0} has been successfully activated for your mobile number.", service):MessageFormat.format("{0} failed to activate", service), context);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	

	@Override
	public int getCount() {
		return news.length;
	}

	@Override
	public Object getItem(int position) {
		return news[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		if (convertView == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.level_three_layout, null);
		}

		CheckBox checkbox=(CheckBox) convertView.findViewById(R.id.level_three_checkbox);
		checkbox.setText(news[position].getProviderName());
		checkbox.setTag(R.string.OBJECT_TAG_KEY,news[position].getProviderId());
		checkbox.setTag(R.string.OBJECT_POSITION_TAG_KEY, position);
		// The checked state comes from the NewsAlert entry, so it shows only outcomes already
		// recorded in the array.
		checkbox.setChecked(news[position].isActive());
		// setChecked above does not fire this listener, so binding a recycled row sends no
		// request.
		checkbox.setOnClickListener(clickListner);
		checkbox.setButtonDrawable(R.drawable.check_box_layout);
		return convertView;
	}

}
