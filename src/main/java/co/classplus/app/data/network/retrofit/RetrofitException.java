package co.classplus.app.data.network.retrofit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.HttpException;

/** A failed API call: the HTTP status (0 without a response), the server's message, and whether the API itself answered with an error. */
public class RetrofitException extends RuntimeException {

    private final int statusCode;
    private final String errorMessage;
    private final boolean apiError;

    public RetrofitException(int statusCode, String errorMessage, boolean apiError, Throwable cause) {
        super(errorMessage, cause);
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
        this.apiError = apiError;
    }

    /** An HTTP error answer; its body's "message" becomes the error message. */
    public static RetrofitException httpError(HttpException exception) {
        String message = exception.message();
        boolean apiError = false;
        try {
            String body = exception.response().errorBody().string();
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("message")) {
                message = json.get("message").getAsString();
                apiError = true;
            }
        } catch (IOException | RuntimeException ignored) {
            // not the API's error JSON: the HTTP reason stays the message
        }
        return new RetrofitException(exception.code(), message, apiError, exception);
    }

    public static RetrofitException from(Throwable throwable) {
        if (throwable instanceof RetrofitException) return (RetrofitException) throwable;
        if (throwable instanceof HttpException) return httpError((HttpException) throwable);
        return new RetrofitException(0, throwable.getMessage(), false, throwable);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isApiError() {
        return apiError;
    }
}
