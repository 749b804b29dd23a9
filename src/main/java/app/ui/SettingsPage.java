package app.ui;

import android.os.Build;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.holder.ObjectHolder;
import app.state.StateMachine;
import app.wifi.p2p.P2pHelper;
import codec2.BooleanDecoder;
import codec2.StringDecoder;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.R;
import limits.WifiLimits;
import nav.NavPage;

/**
 * Settings page singleton. Its state lives in the activity and the views, not in this object.
 */
public class SettingsPage implements NavPage {
	public static final NavPage INSTANCE = new SettingsPage();
	private static final InputFilter[] longNameFilters = new InputFilter[]{
		new InputFilter.LengthFilter(WifiLimits.LONG_NAME_LENGTH)
	};
	/**
	 * Router mode allows names up to 22 characters, the same limit the text is cut to below.
	 */
	private static final InputFilter[] shortNameFilters = new InputFilter[]{
		new InputFilter.LengthFilter(22)
	};
	
	private SettingsPage() {
		//to prevent default instantiation.
	}
	
	/**
	 * The content view must be set before any findViewById call. Every listener gets this page and
	 * the activity.
	 */
	@Override
	public void onEnter(StateMachine callback, Object context) {
		final Main activity = (Main) context;
		//prepare page:
		activity.setContentView(R.layout.settings);
		//add button listeners:
		((Button)activity.findViewById(R.id.sUpgradeButton)).setOnClickListener(new UpgradeClickListener(this, callback));
		
		//check if the group can be renamed:
		if (P2pHelper.supportsSetDeviceName(activity.p2pManager)) {
			// This decides both the name length limit and whether SsidClickListener saves the name
			// with or without the prefix.
			boolean usesRouterMode = activity.hotspotOn;
			final ObjectHolder nameHolder = new ObjectHolder();
			// A stored name is used when present; otherwise the device model is the default.
			if (activity.wifiConfig.contains("ssid")) {
				nameHolder.value = activity.wifiConfig.get("ssid", new StringDecoder());
				// Outside router mode the prefix is stripped for editing. This relies on
				// WifiLimits.PREFIX_LENGTH equalling the length of "SecureTether-".
				// SsidClickListener adds the prefix back on save.
				if (nameHolder.value != null && !usesRouterMode && ((String) nameHolder.value).startsWith("SecureTether-"))
					nameHolder.value = ((String) nameHolder.value).substring(WifiLimits.PREFIX_LENGTH);
			} else
				nameHolder.value = Build.MODEL;
			// Guards the length calls below against a stored null.
			if (nameHolder.value == null)
				nameHolder.value = "";
			
			//show text field:
			activity.findViewById(R.id.sRenameGroup).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.sCantRenameLabel).setVisibility(View.GONE);
			
			//show name of network:
			final TextView nameView = (TextView)activity.findViewById(R.id.sNameLabel);
			final EditText nameField = (EditText)activity.findViewById(R.id.sSuffixEdit);
			// The holder is cut to the same limit as the field filter, so the holder, the field
			// text and the cursor position agree.
			if (usesRouterMode) {
				//shorten name to avoid overflow:
				if (((String) nameHolder.value).length() > 22) {
					nameHolder.value = ((String) nameHolder.value).substring(0, 22);
				}
				//set name length limit to short name length:
				nameField.setFilters(shortNameFilters);
				//show short name:
				nameView.setText("  DIRECT-xy-" + (String) nameHolder.value);
			} else {
				//shorten name to avoid overflow:
				if (((String) nameHolder.value).length() > WifiLimits.LONG_NAME_LENGTH) {
					nameHolder.value = ((String) nameHolder.value).substring(0, WifiLimits.LONG_NAME_LENGTH);
				}
				//set name length limit to long name length:
				nameField.setFilters(longNameFilters);
				//show long name:
				nameView.setText("  DIRECT-xy-" + "SecureTether" + "-" + (String) nameHolder.value);
			}
			//show name of group:
			nameField.setText((CharSequence) nameHolder.value);
			//move cursor to end of text:
			nameField.setSelection(((String) nameHolder.value).length());
			//add name listener:
			nameField.addTextChangedListener(new RenameTextWatcher(this, nameHolder, nameField, usesRouterMode, nameView));
			
			//add button listeners:
			((Button)activity.findViewById(R.id.sRenameButton)).setOnClickListener(new SsidClickListener(this, activity, usesRouterMode, nameHolder));
			
			//update upgrade label:
			((TextView)activity.findViewById(R.id.sUpgradeLabel)).setText("After a 21-day full-speed trial period,\n"
					+ "SecureTether will limit all connections\n"
					+ "to ~\u200a" + activity.bufferLabel + "bps. To remove this speed limit\n"
					+ "forever and to allow for shorter WiFi\n"
					+ "network names (see above) and to\n"
					+ "find out why I have to do this, click here:");
		} else {
			//hide SSID text field:
			activity.findViewById(R.id.sRenameGroup).setVisibility(View.GONE);
			activity.findViewById(R.id.sCantRenameLabel).setVisibility(View.VISIBLE);
			
			//update upgrade label:
			((TextView)activity.findViewById(R.id.sUpgradeLabel)).setText("After a 21-day full-speed trial period,\n"
					+ "SecureTether will limit all connections\n"
					+ "to ~\u200a" + activity.bufferLabel + "bps. To remove this speed limit\n"
					+ "forever and to find out why I have to\n"
					+ "do this, click here:");
		}
		
		//update welcome checkbox:
		boolean showWelcome = activity.wifiConfig.contains("welcome") ? activity.wifiConfig.get("welcome", new BooleanDecoder()) != Boolean.FALSE : true;
		((CheckBox)activity.findViewById(R.id.sStartWelcomeCheckbox)).setChecked(showWelcome);
		//add welcome checkbox toggle listener:
		((CheckBox)activity.findViewById(R.id.sStartWelcomeCheckbox)).setOnCheckedChangeListener(new WelcomeToggleListener(this, activity));
		
		//add button listeners:
		((Button)activity.findViewById(R.id.sBackButton)).setOnClickListener(new NavigateBackListener(this, callback));
	}

	@Override
	public void onExit(StateMachine callback, Object context) {
		//this method need not be implemented for this page.
	}

}
