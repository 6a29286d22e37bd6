/*
 * Runs the user-facing flow that creates and authorizes a debit purchase as a state machine driven
 * by advance. From START it creates the transaction through a TransactionCreator, then checks the
 * Mobacoin balance and moves to CONFIRM, which shows the confirm dialog, or NO_MOBACOIN, which
 * shows the top-up prompt. Confirming moves to AUTHORIZING and calls the creator again, while
 * cancelling asks the creator to cancel. Success, error, cancel and network loss each go through a
 * send method that notifies the game and then runs cleanup. Login and resume re-enter advance to
 * rebuild the dialog for the current state.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;

public final class DebitCreateTransactionShard extends DebitTransactionShard {
	/**
	 * CREATING and AUTHORIZING wait on a creator call and show progress; CONFIRM and NO_MOBACOIN
	 * wait on the user.
	 */
	enum State {
		START,
		CREATING,
		CONFIRM,
		AUTHORIZING,
		NO_MOBACOIN;
	}
	
	/**
	 * Item returned by the creation step; showConfirmDialog reads its price, so it is set before
	 * CONFIRM is reached.
	 */
	ItemData item;
	/**
	 * Copied from the creator only when it reports enough Mobacoin; shown in the confirm dialog.
	 */
	int balance;
	private Activity activity;
    private CompletionCallback callback;
	private BillingItem billingItem;
    private TransactionCreator transactionCreator;
	/**
	 * Starts at START so the first advance triggers creation; setState, synchronized like advance,
	 * is the only writer after construction.
	 */
	private State state = State.START;
	protected IBankAnalyticsManager analytics;
	
	/**
	 * Registers itself as a login listener so onRalnevanLogin can drive advance; cleanup, the
	 * cancel button and the NO_MOBACOIN prompt remove it.
	 */
	public DebitCreateTransactionShard(Activity a, BillingItem bi, String comment, IBankAnalyticsManager analyticsManager, CompletionCallback callback) {
		this.transactionCreator = new TransactionCreator(a, bi, comment, analyticsManager);
		this.activity = a;
        this.callback = callback;
		this.billingItem = bi;
        this.analytics = analyticsManager;
    
        Ralnevan.__private.addLoginListener(this);
    }
    
    private synchronized void setState(State state) {
        Logger.debug("DebitCreateTransactionShard", "CreateTransaction state set to: " + state);
        this.state = state;
    }
    
    /* 
     * Drives the state machine: each call acts on the current state.
     *
     *   start       (create the transaction)
     *   creating
     *   confirm     (as per showConfirmDialog)
     *   authorizing (user pressed confirm; so we're authorizing)
     *   no_mobacoin (as per showNoMobacoinDialog)
     */
    public final synchronized void advance() {
        // onResume and onRalnevanLogin both call this, so it must be safe to call again. Only START
        // starts new work; every other state just restores the UI for its step.
        switch (this.state) {
        case START:
            {
            // The state moves to CREATING before the asynchronous call, so a repeat advance while
            // creation runs only reshows progress instead of creating a second transaction.
            setState(State.CREATING);
            showProgressDialog();
            this.transactionCreator.process(new TransactionCreator.TransactionCallback() {
                @Override
                public void onSuccess(ItemData item) {
                	DebitCreateTransactionShard.this.item = item;
                	Logger.debug("DebitCreateTransactionShard", "createTransaction - get item success");
                	// Creation success does not go straight to confirm; the Mobacoin check decides
                	// between CONFIRM and NO_MOBACOIN.
                	checkMobacoin();
                }
                
                // In this step the bundle-id success and the balance-carrying error overloads are
                // ignored; only the plain onSuccess and onError move the flow on.
                @Override
                public void onSuccess(ItemData item, String bundleId, String description) {

                }
                
                @Override
                public void onError(Error error) {
                	Logger.info("DebitCreateTransactionShard", "createTransaction - get item error");
                	sendErrorToGame(error);
                }
                
                @Override
                public void onError(Error error, int balance, String currencyName, String currencyImage) {
                    // Do nothing at this point in the transaction
               }
            });
            }
            break;
        case CREATING:
        	showProgressDialog();
            break;
        case CONFIRM:
        	showConfirmDialog();
            break;
        case AUTHORIZING:
            showProgressDialog();
            break;
        case NO_MOBACOIN:
            showNoMobacoinDialog();
            break;
        default:
            break;
        }
    }

	/* Called when the user cancels the confirm dialog */
    protected final void sendCancelToGame() {
        Logger.debug("DebitCreateTransactionShard", "sendCancelToGame called");
		notifyCancel(this.activity);
		cleanup();
	}

	@Override
	protected final void cleanup() {
        DebitDialog.dismissProgress(this.activity);
        DebitDialog.dismissConfirm(this.activity);
        DebitDialog.dismissNoMobacoin(this.activity);
        
        TransactionLock.unlock();
        
        Ralnevan.__private.removeLoginListener(this);

        this.callback.onFinished(this);
	}
	
	protected final void sendErrorToGame(Error error) {
		Logger.info("DebitCreateTransactionShard", "sendErroToGame called");
        notifyError(this.activity, error);
		cleanup();
	}
    
    protected final void sendSuccessToGame(Transaction transaction) {
        Logger.debug("DebitCreateTransactionShard", "sendSuccessToGame called");
        notifySuccess(this.activity, transaction);
        
        cleanup();
    }
    
    /**
     * HELPER FUNCTIONS
     */
    private boolean showProgressDialog() {
        DebitDialog.showProgress(this.activity);
        return true;
    }
    
    // Called from advance and checkMobacoin
    protected final void showConfirmDialog() {
    	Logger.info("DebitCreateTransactionShard", "showConfirmDialog called");
    	
    	// Any open confirm dialog is dismissed first, so re-entering CONFIRM from advance starts
    	// from a fresh dialog.
    	DebitDialog.dismissConfirm(this.activity);
    	
    	// Total cost is the unit price times the requested quantity, e.g. price 25 with quantity 3
    	// gives 75; analytics receives it as a string.
    	final int price = this.item.getPrice() * this.billingItem.getQuantity();
    	
    	DialogInterface.OnClickListener confirmButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                DebitCreateTransactionShard.this.analytics.reportMobaIapIntentOk("Ralnevan",
                	DebitCreateTransactionShard.this.billingItem.getItem().getId(),
                	"Mobacoin", price+"");
                
                Logger.debug("DebitCreateTransactionShard","respondOk - auth");
                
                // Setting AUTHORIZING before the second process call means a resume during
                // authorization only reshows progress instead of reopening the confirm dialog.
                setState(State.AUTHORIZING);
                showProgressDialog();
                DebitCreateTransactionShard.this.transactionCreator.process(new TransactionCreator.TransactionCallback() {
                	@Override
                    public void onSuccess(ItemData item) {
                		// The game receives the transaction held by billingItem, not the ItemData
                		// passed to this callback.
                		DebitCreateTransactionShard.this.sendSuccessToGame(DebitCreateTransactionShard.this.billingItem.getTransaction());
                	}
                	
                	@Override
                	public void onSuccess(ItemData item, String bundleId, String description) {
                	}
                	
                	@Override
                	public void onError(Error error) {
                    	Logger.info("DebitCreateTransactionShard", "createTransaction - buy item from transaction creator error");
                		DebitCreateTransactionShard.this.sendErrorToGame(error);
                	}

                    @Override
                    public void onError(Error error, int balance, String currencyName, String currencyImage) {
                        // Unlike the creation step, the balance-carrying error here also ends the
                        // flow with an error.
                        sendErrorToGame(error);
                    }
                });
            }
        };
        
        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Logger.debug("DebitCreateTransactionShard", "confirmDialog - User selected cancel");
            	
                DebitCreateTransactionShard.this.analytics.reportMobaIapIntentCncl("Ralnevan", 
    				DebitCreateTransactionShard.this.billingItem.getItem().getId(), 
    				"Mobacoin", 
    				price+"");
                
                // The login listener is dropped before the cancel request, so a login while
                // cancelling cannot re-enter advance.
                Ralnevan.__private.removeLoginListener(DebitCreateTransactionShard.this);
                DebitCreateTransactionShard.this.transactionCreator.cancel(new TransactionCreator.CancelCallback() {
                	@Override
                	public final void onCancelled() {
                		DebitCreateTransactionShard.this.sendCancelToGame();
                	}
                	
                	@Override
                	public final void onError(Error error) {
						DebitCreateTransactionShard.this.sendErrorToGame(error);
                	}
                });
            	
            }
        };
        
        Logger.debug("DebitCreateTransactionShard", "createTransaction - show confirm");
        
        // When the activity is finishing, the dialog is skipped and the state stays CONFIRM, so
        // the next advance from onResume or a login shows it.
        if (this.activity.isFinishing()) {
        	Logger.info("DebitCreateTransactionShard", "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
        	return;
        }
        
		DebitDialog.showConfirm(this.activity, this.billingItem, this.item, this.balance, confirmButtonListener, cancelButtonListener);
    }
    
    // Asks the transaction creator whether the user has enough Mobacoin
    protected final void checkMobacoin() {
    	this.transactionCreator.checkMobacoin(new TransactionCreator.MobacoinCheckCallback() {
    		@Override
    		public final void onEnoughMobacoin() {
    			// The balance is read from the creator only on this branch; the NO_MOBACOIN branch
    			// leaves the field unchanged.
    			balance = transactionCreator.getBalance();
    			setState(State.CONFIRM);
    			showConfirmDialog();
    		}
    		
    		@Override
    		public final void onNotEnoughMobacoin() {
    			setState(State.NO_MOBACOIN);
    			showNoMobacoinDialog();
    		}

    		@Override
        	public final void onError(Error error) {
        		sendErrorToGame(error);
        	}
        });
    }
    
    protected final void showNoMobacoinDialog() {
        DebitDialog.dismissNoMobacoin(this.activity);
        
        // With the listener removed, only onResume or the retry callback can call advance while
        // the prompt is up.
        Ralnevan.__private.removeLoginListener(this);
        
        DebitTransactionShard.RetryCallback retryCallback = new DebitTransactionShard.RetryCallback(){
            @Override
            public final void onRetry() {
            	// Retry resets to START and calls advance, which creates the transaction again and
            	// reruns the Mobacoin check.
            	setState(State.START);
            	advance();
            }
        };
        
        // A false result from promptForMobacoin is only logged here.
        if (!promptForMobacoin(this.activity, this.billingItem, this.analytics, retryCallback))
        {
            Logger.debug("DebitCreateTransactionShard", "createTransaction - shard finishing");
        }
    }
    
	/**
     * LIFE CYCLE METHODS
     */
    @Override
    public final void onRalnevanLogin() {
        super.onRalnevanLogin();
        Logger.debug("DebitCreateTransactionShard", "onRalnevanLogin has been called");
        advance();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        // Advances only when logged in; otherwise it relies on onRalnevanLogin.
        if (Ralnevan.__private.isLoggedIn()) {
        	advance();
        }
    }
    
    @Override
    public final void onPause() {
        // Dialogs are dismissed on pause without changing state, so onResume can rebuild the one
        // that matches the current state.
        DebitDialog.dismissProgress(this.activity);
        DebitDialog.dismissConfirm(this.activity);
        DebitDialog.dismissNoMobacoin(this.activity);
        super.onPause();
    }

    @Override
    public final void onNetworkUnavailable(Activity activity) {
        super.onNetworkUnavailable(activity);
		// Losing the network ends the flow from any state with NETWORK_UNAVAILABLE, through the
		// same cleanup as other errors.
		sendErrorToGame(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
}
