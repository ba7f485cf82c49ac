/*
 * Caches the child views of a mixed-content message row so a renderer can reach them without
 * repeated lookups. The constructor binds the views that are always in the layout. The web view,
 * attachment containers and recipient table may sit behind ViewStubs; the prepare methods bind
 * them on demand, inflating the stub the first time and otherwise finding the already-inflated
 * views. The public bind methods repeat the lookups on the row, so the fields can be refreshed
 * after its layout changes.
 */
package com.solnerio.activity.messagelist.renderer;

import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solnerio.widget.AttachmentContainer;
import com.wemail.R;

public class MixViewHolder {
	private static final String TAG = "MixViewHolder";
	public View root;
	public TextView sender;
	public View bubble;
	public TextView content;
	public ProgressBar loadingContent;
	public TextView time;
	public TextView status;
	public ImageView avatar;
	public WebView webview;
	public TextView recipientAbstract;
	public AttachmentContainer singleRowAttachmentContainer;
	public GridView multiRowAttachmentContainer;
	public ImageButton btnViewer;

	public RelativeLayout contentGroup;

	public LinearLayout toRecipients;
	public LinearLayout ccRecipients;
	public LinearLayout bccRecipients;

	public View recipientDivider;

	public TableLayout recipientDetails;
	public TableRow toRow;
	public TableRow ccRow;
	public TableRow bccRow;

	public MixViewHolder(View root) {
		this.root = root;
		sender = (TextView) root.findViewById(R.id.sender);
		bubble = root.findViewById(R.id.bubble);
		content = (TextView) root.findViewById(R.id.content);
		loadingContent = (ProgressBar) root.findViewById(R.id.loading_content);
		time = (TextView) root.findViewById(R.id.time);
		status = (TextView) root.findViewById(R.id.status);
		recipientAbstract = (TextView) root.findViewById(R.id.recipient_abstract);
		avatar = (ImageView) root.findViewById(R.id.mix_view_avatar);

		btnViewer = (ImageButton) root.findViewById(R.id.viewer_btn);

		contentGroup = (RelativeLayout) root.findViewById(R.id.content_group);

		// Left null here; prepareAttachment or bindAttachment fills them once the attachment
		// layout exists.
		singleRowAttachmentContainer = null;
		multiRowAttachmentContainer = null;
	}

	/**
	 * Does nothing once webview is set. A ViewStub can inflate only once and is removed from the
	 * hierarchy afterwards, so a missing stub means the web view was already inflated and is found
	 * by its own id.
	 */
	public void prepareWebView() {
		if (webview == null) {
			ViewStub viewStub = (ViewStub) root.findViewById(R.id.webview_stub);
			if (viewStub != null) {
				webview = (WebView) viewStub.inflate();
			} else {
				webview = (WebView) root.findViewById(R.id.webview);
			}
		}
	}

	public void prepareAttachment() {
		// Looks on the row first, in case the attachment views are already present.
		bindAttachment();

		// The stub is inflated if either container is still missing; if the stub is already gone,
		// the fields keep whatever the lookup on the row found, possibly null.
		if (singleRowAttachmentContainer == null || multiRowAttachmentContainer == null) {
			ViewStub viewStub = (ViewStub) root.findViewById(R.id.attachment_stub);
			if (viewStub != null) {
				View v = viewStub.inflate();
				// Binds from the view returned by inflate, which replaced the stub in the row.
				bindAttachment(v);
			}
		}
	}

	public void prepareRecipients() {
		bindRecipients();
		// Only recipientDetails decides whether the stub is inflated; the other recipient fields
		// are bound from whatever the inflated layout holds.
		if (recipientDetails == null) {
			ViewStub viewStub = (ViewStub) root.findViewById(R.id.recipient_detail_stub);
			if (viewStub != null) {
				View v = viewStub.inflate();
				bindRecipients(v);
			}
		}
	}

	/**
	 * Returns the recipient table if it is inflated, else the stub placeholder, else null; it also
	 * refreshes recipientDetails as a side effect.
	 */
	public View getRecipientsView() {
		recipientDetails = (TableLayout) root.findViewById(R.id.recipient_details);
		if (recipientDetails == null) {
			return root.findViewById(R.id.recipient_detail_stub);
		}
		return recipientDetails;
	}

	public void bindAttachment() {
		bindAttachment(root);
	}

	public void bindRecipients() {
		bindRecipients(root);
	}

	private void bindAttachment(View v) {
		singleRowAttachmentContainer = (AttachmentContainer) v.findViewById(R.id.single_row_attachment_container);
		multiRowAttachmentContainer = (GridView) v.findViewById(R.id.multi_row_attachment_container);
	}

	/**
	 * Any id not found under the given view leaves its field null.
	 */
	private void bindRecipients(View root) {
		toRecipients = (LinearLayout) root.findViewById(R.id.to_recipients);
		ccRecipients = (LinearLayout) root.findViewById(R.id.cc_recipients);
		bccRecipients = (LinearLayout) root.findViewById(R.id.bcc_recipients);
		recipientDetails = (TableLayout) root.findViewById(R.id.recipient_details);
		toRow = (TableRow) root.findViewById(R.id.to_row);
		ccRow = (TableRow) root.findViewById(R.id.cc_row);
		bccRow = (TableRow) root.findViewById(R.id.bcc_row);
		recipientDivider = root.findViewById(R.id.recipient_divider);
	}

}
