/*
 * Builds a new Request from a Context, a String and an int, and each get call pulls fresh values
 * from the three stored providers. newRequest serves callers that already hold the values, and
 * create does the same as the constructor.
 */
package request;

import android.content.Context;

import di.Supplier;

import inject.Provider;

public final class RequestFactory implements Supplier<Request> {
  private final Provider<Context> arg0Provider;

  private final Provider<String> arg1Provider;

  private final Provider<Integer> arg2Provider;

  public RequestFactory(
      Provider<Context> arg0Provider,
      Provider<String> arg1Provider,
      Provider<Integer> arg2Provider) {
    this.arg0Provider = arg0Provider;
    this.arg1Provider = arg1Provider;
    this.arg2Provider = arg2Provider;
  }

  public static RequestFactory create(
      Provider<Context> arg0Provider,
      Provider<String> arg1Provider,
      Provider<Integer> arg2Provider) {
    return new RequestFactory(arg0Provider, arg1Provider, arg2Provider);
  }
  public static Request newRequest(Context arg0, String arg1, int arg2) {
    return
        new Request(
            arg0,
arg1,
arg2);
  }

  @Override
  public Request get() {
    // Unboxing throws NullPointerException if the Integer provider returns null.
    return newRequest(arg0Provider.get(),arg1Provider.get(),arg2Provider.get().intValue());
  }

}
