/*
 * Builds the unified inbox's event controllers from the shared state and modules and manages their
 * bus subscriptions as one unit. The constructor gives each controller the collaborators it needs.
 * register subscribes five controllers under the state's scope, binds the receiver controller, and
 * then subscribes the general and list controllers a second time through the unscoped call.
 * unregister takes exactly the same steps in reverse form, so it releases what register added.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;

import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.fragment.groupcard.UnifiedInboxActionController;
import com.solnerio.fragment.groupcard.loader.UnifiedInboxLoaderModule;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingSpinnerHelper;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.ui.UnifiedFolderListController;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.fragment.groupcard.util.RefreshTimerController;
import com.solnerio.fragment.groupcard.util.UpdateListController;
import com.solnerio.logging.ChannelLogger;

public class UnifiedInboxEventModule extends BaseEventModule{

	private GroupCardDialogEventController mDialogEventController;
	private GroupCardEventController mEventController;
	private UnifiedInboxListEventController mListEventController;
    private UnifiedInboxSPEventController mSPEventController;
    private GroupCardReceiverController mReceiverController;
    private UnifiedInboxCardEventController mCardEventController;
    private UnifiedFolderListController mFolderListController;

	/**
	 * All controllers share the same state instance, so changes one makes, such as action mode or
	 * the local folder, are seen by the others. The dialog controller gets null as its fourth
	 * argument.
	 */
	public UnifiedInboxEventModule(Context context, UnifiedInboxState state, GroupCardDataModule dataModule,
                                   GroupCardListModule listModule,
                                   UnifiedInboxLoaderModule loaderModule,
			GroupCardUiController uiController, UnifiedInboxActionController actionController, RefreshTimerController refreshTimerController,
                                   UpdateListController updateListController, UnifiedFolderListController folderListController, LoadingStatusHelper loadingStatusHelper, LoadingSpinnerHelper loadingSpinnerHelper, DataSource dataSource, GroupCardGA ga) {
		super(context, state);
		mDialogEventController = new GroupCardDialogEventController(context,state,listModule, null, folderListController);
        mListEventController=new UnifiedInboxListEventController(context,state,dataModule,listModule,loaderModule,actionController,loadingStatusHelper,refreshTimerController,folderListController,dataSource);
        mSPEventController=new UnifiedInboxSPEventController(context,state,uiController,listModule,dataSource);
        // The receiver controller is built as the unified inbox variant but kept under its base
        // type and left out of the bus list; it is only bound and unbound.
        mReceiverController=new UnifiedInboxReceiverController(context,state,dataModule,listModule,loaderModule,loadingStatusHelper, loadingSpinnerHelper, refreshTimerController);
        mEventController=new GroupCardEventController(context,state,listModule,loaderModule,actionController,updateListController,uiController);
        mCardEventController=new UnifiedInboxCardEventController(context,state,dataModule,listModule,uiController,actionController,loadingStatusHelper,dataSource, ga);
	}
	
	@Override
	public void register() {
		String scope=getState().scope;
		Object[] list=getRegisterList();
		for (Object obj:list){
			ChannelLogger.register(scope, obj);
		}
        mReceiverController.bindReceivers();
        // Besides their scoped registration in the loop above, these two controllers are also
        // registered through the unscoped overload; unregister removes both registrations.
        ChannelLogger.register(mEventController);
        ChannelLogger.register(mListEventController);
    }

	@Override
	public void unregister() {
		String scope=getState().scope;
		Object[] list=getRegisterList();
		for (Object obj:list){
			ChannelLogger.unregister(scope, obj);
		}
        mReceiverController.unbindReceivers();

        ChannelLogger.unregister(mEventController);
        ChannelLogger.unregister(mListEventController);
    }

	/**
	 * A new array is built on each call, so register and unregister always walk the same five
	 * controllers in the same order.
	 */
	private Object[] getRegisterList(){
		Object[] list=new Object[] {
				mDialogEventController,
                mListEventController,
                mSPEventController,
                mEventController,
                mCardEventController
		};
        return list;
	}

}
