package com.evvatec.selfcare.mobile.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.evvatec.selfcare.mobile.EvvatecWidgetConfigActivity;
import com.evvatec.selfcare.mobile.R;
import com.evvatec.selfcare.mobile.util.Utility;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Home widget. Each placed widget is redrawn from the number and usage that
 * EvvatecWidgetConfigActivity and LoginActivity keep in the default shared preferences under
 * "mobile_num_{id}" and "usage_{id}".
 */
public class EvvatecAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		for (int widgetId : appWidgetIds) {
			// A widget that was never configured keeps its layout until the config screen saves
			// a number for it.
			String mobileNumber = sharedPref.getString(MessageFormat.format("mobile_num_{0}", widgetId), null);
			if (mobileNumber == null) {
				continue;
			}

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.evvatec_home_widget_layout);
			views.setTextViewText(R.id.widgetMobileNumber, mobileNumber);

			Intent configActivity = new Intent(context, EvvatecWidgetConfigActivity.class);
			configActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			configActivity.putExtra("UPDATE", 1000);
			PendingIntent configPendingIntent = PendingIntent.getActivity(context, widgetId, configActivity, 0);
			views.setOnClickPendingIntent(R.id.widgetSettingButton, configPendingIntent);

			// Each stored row holds the usage kind at index 0, then used and limit.
			Map<String, String[]> usage = Utility.createMapFromUserDetais(
					sharedPref.getString(MessageFormat.format("usage_{0}", widgetId), ""));

			String[] voiceArr = usage.get("Voice Usage (Minutes)");
			views.setTextViewText(R.id.widgetVoiceUsage, voiceArr != null && voiceArr.length > 2
					? MessageFormat.format("{0} / {1} (Minutes)", voiceArr[1], voiceArr[2]) : "");
			views.setTextViewText(R.id.widgetDataUsage, getMegabytes(usage.get("Data Usage (MB)")));
			views.setTextViewText(R.id.widgetLateNighData, getMegabytes(usage.get("Late night Usage (MB)")));

			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	/**
	 * Whole megabytes used and allowed, as the config screen shows them, or "" with no such row.
	 */
	private static String getMegabytes(String[] dataArr) {
		if (dataArr == null || dataArr.length < 3) {
			return "";
		}
		int usageAmnt = (int) Double.parseDouble(dataArr[1]);
		int elgiAmnt = (int) Double.parseDouble(dataArr[2]);
		return MessageFormat.format("{0} / {1} (MB)", usageAmnt, elgiAmnt);
	}
}
