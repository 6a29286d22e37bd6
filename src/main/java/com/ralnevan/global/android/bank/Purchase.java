package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Purchase entry point. Each method in the private section reports COMMON_APIMETHOD_NOT_SUPPORTED
 * at once, on the caller's thread.
 */
@PublicAPI
public final class Purchase {

  // Maps transaction ids to their shards.
  static ConcurrentHashMap<String, TransactionShard> pendingTransactions =
          new ConcurrentHashMap<String, TransactionShard>();

  /**
   * <p>
   * This class holds methods that are flagged as private. None of them is supported:
   * each one reports COMMON_APIMETHOD_NOT_SUPPORTED to its callback.
   * </p>
   */
  @PrivateAPI
  public static class __private {
    /**
     * <p>
     * Not supported; reports COMMON_APIMETHOD_NOT_SUPPORTED.
     * </p>
     *
     * @param activity    NOT USED
     * @param itemData    NOT USED
     * @param amount      NOT USED
     * @param category    NOT USED
     * @param transactionCompletionHandler An ICreateTransactionCallback that receives the error.
     */
    public static void createTransaction(Activity activity, ItemData itemData, int amount, String category,
                                         ICreateTransactionCallback transactionCompletionHandler) {
      // Reports synchronously with a null transaction. A null handler throws NullPointerException,
      // as with any method call on null.
      transactionCompletionHandler.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    /**
     * Receives the createTransaction result; with the code here the status is always error.
     */
    @PrivateAPI
    public interface ICreateTransactionCallback {
      /**
       * <p>
       * Invoked upon createTransaction completion.
       * </p>
       *
       * @param status        The result status.
       * @param error         An Error object.
       * @param transaction   A Transaction object, or null.
       */
      public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * <p>
     * Not supported; reports COMMON_APIMETHOD_NOT_SUPPORTED.
     * </p>
     *
     * @param activity    NOT USED
     * @param transaction NOT USED
     * @param callback    An IContinueTransactionCallback that receives the error.
     */
    public static void continueTransaction(Activity activity, Transaction transaction, IContinueTransactionCallback callback) {
      // The only method here that reports a CancelableAPIStatus instead of a SimpleAPIStatus.
      callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    @PrivateAPI
    public interface IContinueTransactionCallback {
      /**
       * <p>
       * Invoked upon continueTransaction completion.
       * </p>
       *
       * @param status        The result status.
       * @param error         An Error object.
       * @param transaction   A Transaction object, or null.
       */
      public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * <p>
     * Not supported; reports COMMON_APIMETHOD_NOT_SUPPORTED.
     * </p>
     *
     * @param transaction NOT USED
     * @param callback    A ICancelTransactionCallback that receives the error.
     */
    public static void cancelTransaction(Transaction transaction, ICancelTransactionCallback callback) {
      // Reports synchronously with a null transaction, whatever transaction is passed.
      callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    @PrivateAPI
    public interface ICancelTransactionCallback {
      /**
       * <p>
       * Invoked upon cancelTransaction completion.
       * </p>
       *
       * @param status        The result status.
       * @param error         An Error object.
       * @param transaction   A Transaction object, or null.
       */
      public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * <p>
     * Not supported; reports COMMON_APIMETHOD_NOT_SUPPORTED.
     * </p>
     *
     * @param transactionId   NOT USED
     * @param callback        A IGetTransactionCallback that receives the error.
     */
    public static void getTransaction(String transactionId, IGetTransactionCallback callback) {
      // The id is ignored; the callback always gets an error and a null transaction.
      callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    @PrivateAPI
    public interface IGetTransactionCallback {
      /**
       * <p>
       * Invoked upon getTransaction completion.
       * </p>
       *
       * @param status        The result status.
       * @param error         An Error object.
       * @param transaction   A Transaction object, or null.
       */
      public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    @PrivateAPI
    public interface IGetPendingTransactionsCallback {
      /**
       * <p>
       * Invoked with a list of transaction ids.
       * </p>
       *
       * @param status          The result status.
       * @param error           An Error object.
       * @param transactionIds  A List of transaction ids, or null.
       */
      public void onComplete(SimpleAPIStatus status, Error error, List<String> transactionIds);
    }

    /**
     * <p>
     * Not supported; reports COMMON_APIMETHOD_NOT_SUPPORTED.
     * </p>
     *
     * @param transaction NOT USED
     * @param callback    An IOpenTransactionCallback that receives the error.
     */
    public static void openTransaction(Transaction transaction, IOpenTransactionCallback callback) {
      // Reports synchronously with a null transaction.
      callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    @PrivateAPI
    public interface IOpenTransactionCallback {
      /**
       * <p>
       * Invoked upon openTransaction completion.
       * </p>
       *
       * @param status        The result status.
       * @param error         An Error object.
       * @param transaction   A Transaction object, or null.
       */
      public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * <p>
     * Not supported; reports COMMON_APIMETHOD_NOT_SUPPORTED.
     * </p>
     *
     * @param transaction   NOT USED
     * @param receipt       NOT USED
     * @param callback      A ICloseTransactionCallback that receives the error.
     */
    public static void closeTransaction(Transaction transaction, String receipt, ICloseTransactionCallback callback) {
      // The receipt is ignored; the callback gets an error and a null transaction.
      callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    @PrivateAPI
    public interface ICloseTransactionCallback {
      /**
       * <p>
       * Invoked upon closeTransaction completion.
       * </p>
       *
       * @param status        The result status.
       * @param error         An Error object.
       * @param transaction   A Transaction object, or null.
       */
      public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * <p>
     * Not supported; reports COMMON_APIMETHOD_NOT_SUPPORTED.
     * </p>
     *
     * @param callback  A IGetUnfinishedItemTransactionsCallback that receives the error.
     */
    public static void getUnfinishedItemTransactions(IGetUnfinishedItemTransactionsCallback callback) {
      // Reports synchronously with a null list.
      callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    @PrivateAPI
    public interface IGetUnfinishedItemTransactionsCallback {
      /**
       * <p>
       * Invoked upon getUnfinishedItemTransactions completion.
       * </p>
       *
       * @param status        The result status.
       * @param error         An Error object.
       * @param transactionIds A List of Transactions, or null.
       */
      public void onComplete(SimpleAPIStatus status, Error error, List<Transaction> transactionIds);
    }
  }
}
