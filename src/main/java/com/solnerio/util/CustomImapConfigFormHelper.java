/*
 * Moves custom IMAP and SMTP settings between an Account and the form views under a root view. The
 * fill methods write username, password, host, port and security type into the fields and bind the
 * security spinners. The update methods read the fields back, build new ServerInformation objects
 * and store them with the credentials on the account. They also report whether host, port or
 * security type differ from before. The spinner's selected position serves directly as the
 * SecurityType id in both directions, and missing views, empty ports and non-numeric ports all
 * read as 0.
 */
package com.solnerio.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnerio.mail.Protocol;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;
import com.solnerio.model.Account;
import com.wemail.R;

import java.util.Arrays;
import java.util.List;

public class CustomImapConfigFormHelper {

	private Context mContext;
	private View mRoot;
	/**
	 * Bound to the looper of the thread that builds the helper; the Account-based fill methods
	 * post their work to it.
	 */
	private Handler mHandler;


    /**
     * Defaults written into a port field when a spinner bound with updatePortToDefaultValue
     * changes: positions 1 and 2 take 993 or 465, any other position takes 143 or 587.
     */
    private final static int DEFAULT_IMAP_PORT= 143;
    private final static int DEFAULT_IMAPS_PORT= 993;

    private final static int DEFAULT_SMTP_PORT= 587;
    private final static int DEFAULT_SMTPS_PORT= 465;

    private final static String TAG = "CustomImapConfigFormHelper";


	public CustomImapConfigFormHelper(Context ctx, View root){
		this.mContext = ctx;
		this.mRoot = root;
		this.mHandler = new Handler();
	}

	public void fillImap(final Account account){
       LogUtil.d(TAG,"fillImap "+account.getImapHost()+" "+account.getImapPort());
		// The fields are filled 300 ms later on mHandler, not during this call, so reading the
		// form right after fillImap still sees the old values.
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fillImap( account.getIncomingServerUsername(),
                        account.getIncomingServerPassword(),
                        account.getImapHost(),
                        account.getImapPort(),
                        account.getImapSecurityType());

            }
        },300);
	}

	/**
	 * Same deferred fill as fillImap, applied to the SMTP fields.
	 */
	public void fillSmtp(final Account account){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fillSmtp( account.getOutgoingServerUsername(),
                        account.getOutgoingServerPassword(),
                        account.getSmtpHost(),
                        account.getSmtpPort(),
                        account.getSmtpSecurityType());
            }
        },300);
	}
	
	public void fillImap(String username, String password, String host, int port, SecurityType type){
		getEditText(R.id.imap_username).setText(username);
		getEditText(R.id.imap_password).setText(password);
		getEditText(R.id.imap_host).setText(host);
        // A port of 0 or less leaves the field's current text as it is.
        if(port>0) {
            getEditText(R.id.imap_port).setText(Integer.toString(port));
        }
		// Binding with updatePortToDefaultValue false keeps the selection from overwriting the
		// port that was just filled in.
		bindImapSpinner(type.toId(),false);
	}
	
	public void fillSmtp(String username, String password, String host, int port, SecurityType type){
		getEditText(R.id.smtp_username).setText(username);
		getEditText(R.id.smtp_password).setText(password);
		getEditText(R.id.smtp_host).setText(host);
        if(port>0) {
            getEditText(R.id.smtp_port).setText(Integer.toString(port));
        }
        bindSmtpSpinner(type.toId(),false);
	}

    /**
     * update smtp fields to account
     * @param account
     * @return if smtp settings has changed
     */
    public boolean updateAccountSmtp(Account account){
        String username = getEditTextStr(R.id.smtp_username);
        String password = getEditTextStr(R.id.smtp_password);
        String host = getEditTextStr(R.id.smtp_host);
        int port = getEditTextInt(R.id.smtp_port);
        int spinner = getSpinnerValue(R.id.smtp_security);

        // Computed before the account is updated, from its values as they stand; username and
        // password edits don't count as a change. E.g. port text "abc" reads as 0, which differs
        // from a stored 587.
        boolean hasChanged = !TextUtils.equals(account.getSmtpHost(), host)||
                (account.getSmtpPort() != port) ||
                (spinner != account.getSmtpSecurityType().toId());

        //set outgoing
        account.setOutgoingServer(newOutgoingServerInformation());
        account.setOutgoingServerUsername(username);
        account.setOutgoingServerPassword(password);

        return hasChanged;
    }


    /**
     * update imap fields to account
     * @param account
     * @return if imap settings has changed
     */
    public boolean updateAccountImap(Account account){

        String username = getEditTextStr(R.id.imap_username);
        String password = getEditTextStr(R.id.imap_password);
        String host = getEditTextStr(R.id.imap_host);
        int port = getEditTextInt(R.id.imap_port);
        int spinner = getSpinnerValue(R.id.imap_security);

        // Same comparison as for SMTP; a blank port field reads as 0 and counts as a change
        // against any nonzero stored port.
        boolean hasChanged = !TextUtils.equals(account.getImapHost(), host)||
                (port != account.getImapPort()) ||
                (spinner != account.getImapSecurityType().toId());

        //set incoming
        account.setIncomingServer(newIncomingServerInformation());
        account.setIncomingServerUsername(username);
        account.setIncomingServerPassword(password);

        return hasChanged;
    }

	public ServerInformation newOutgoingServerInformation(){
		String host = getEditTextStr(R.id.smtp_host);
		int port = getEditTextInt(R.id.smtp_port);
		int spinner = getSpinnerValue(R.id.smtp_security);
		
		// The spinner position becomes the SecurityType id, so the order of security_type_array
		// must match the ids SecurityType.fromId expects.
		return new ServerInformation(Protocol.SMTP,host,port,SecurityType.fromId(spinner));
	}
	
	public ServerInformation newIncomingServerInformation(){
		String host = getEditTextStr(R.id.imap_host);
		int port = getEditTextInt(R.id.imap_port);
		int spinner = getSpinnerValue(R.id.imap_security);
		return new ServerInformation(Protocol.IMAP,host,port,SecurityType.fromId(spinner));
	}

    /**
     * Replaces the spinner's adapter and listener on each call. The final setSelection may fire
     * onItemSelected, which overwrites the port only when updatePortToDefaultValue is true.
     */
    public void bindImapSpinner(int selection, final boolean updatePortToDefaultValue){
        CustomImapLoginSpinnerAdapter dataAdapter = new CustomImapLoginSpinnerAdapter(mContext,
                android.R.layout.simple_spinner_item,
                Arrays.asList(mContext.getResources().getStringArray(R.array.security_type_array)));

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final EditText portView = getEditText(R.id.imap_port);
        Spinner spinner = getSpinner(R.id.imap_security);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(updatePortToDefaultValue){
                    // Positions 1 and 2 get 993; every other position gets 143.
                    if(position==1||position==2){
                        portView.setText(Integer.toString(CustomImapConfigFormHelper.DEFAULT_IMAPS_PORT));
                    }else{
                        portView.setText(Integer.toString(CustomImapConfigFormHelper.DEFAULT_IMAP_PORT));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        spinner.setSelection(selection);
    }

    /**
     * SMTP counterpart of bindImapSpinner, using the SMTP port field and defaults.
     */
    public void bindSmtpSpinner(int selection ,final boolean updatePortToDefaultValue){
        CustomImapLoginSpinnerAdapter dataAdapter = new CustomImapLoginSpinnerAdapter(mContext,
                android.R.layout.simple_spinner_item,
                Arrays.asList(mContext.getResources().getStringArray(R.array.security_type_array)));

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final EditText portView = getEditText(R.id.smtp_port);
        Spinner spinner = getSpinner(R.id.smtp_security);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(updatePortToDefaultValue){
                    // Positions 1 and 2 get 465; every other position gets 587.
                    if(position==1||position==2){
                        portView.setText(Integer.toString(CustomImapConfigFormHelper.DEFAULT_SMTPS_PORT));
                    }else{
                        portView.setText(Integer.toString(CustomImapConfigFormHelper.DEFAULT_SMTP_PORT));
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        spinner.setSelection(selection);
    }
	
	/**
	 * Plain ArrayAdapter whose collapsed and drop-down rows are both passed through
	 * TextUtil.setRobotoRegular.
	 */
	private class CustomImapLoginSpinnerAdapter extends ArrayAdapter<String>{

		public CustomImapLoginSpinnerAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			TextView tv = (TextView) super.getView(position, convertView, parent);
            TextUtil.setRobotoRegular(tv);
			return tv;
		}
		
		@Override
        public View getDropDownView(int position, View convertView,ViewGroup parent) {
            TextView v = (TextView) super.getDropDownView(position, convertView,parent);
            TextUtil.setRobotoRegular(v);
			return v;
        }
		
	}
	
	// ---------------------------------- used view helper --------------------------------------
	
	private void setTextViewColor(int id, int color){
		TextView v = getTextView(id);
		if(v != null){
			v.setTextColor( color );
		}
	}
	
	private TextView getTextView(int id){
		return (TextView) mRoot.findViewById(id);
	}

	private Spinner getSpinner(int id){
		return (Spinner)mRoot.findViewById(id);
	}
	
	
	/**
	 * A missing spinner reads as position 0.
	 */
	private int getSpinnerValue(int id){
		Spinner spinner = getSpinner(id);
		return spinner == null ? 0 : spinner.getSelectedItemPosition();
	}
	
	private EditText getEditText(int id){
		return (EditText) mRoot.findViewById(id);
	}
	
	private String getEditTextStr(int id){
		EditText editText = getEditText(id);
		// Returns null only when the view is missing; an empty field gives "".
		return editText == null ? null : editText.getText().toString();
	}
	
	/**
	 * A missing view, empty text or non-numeric text all yield 0; e.g. "993" gives 993, and "99x"
	 * gives 0.
	 */
	private int getEditTextInt(int id){
		EditText editText = getEditText(id);
		int i = 0;
		if(editText != null){
			try{
				i = Integer.valueOf(getEditTextStr(id));
			}catch( NumberFormatException e ){
                i = 0;
            }
		}
		return i;
	}
	
}
