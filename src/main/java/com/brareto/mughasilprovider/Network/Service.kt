/*
 * Declares the HTTP endpoints for Retrofit, which builds the implementation and resolves each
 * relative path against its configured base URL. Each method returns an unexecuted Call, so no
 * request is sent until execute or enqueue runs on it, and the body is parsed into the model named
 * in the Call type. Most arguments go in the URL query string, and Retrofit leaves out a nullable
 * query value when it is null. Password values go in a form or multipart body instead. Methods
 * with an authorization argument send it as a header, while sign-up, sign-in, code, catalogue,
 * contact and static-text calls send none.
 */
package com.brareto.mughasilprovider.Network

import com.brareto.mughasilprovider.Models.AboutAppResponse
import com.brareto.mughasilprovider.Models.BaseResponse
import com.brareto.mughasilprovider.Models.CategoriesResponse
import com.brareto.mughasilprovider.Models.ChatResponse
import com.brareto.mughasilprovider.Models.ChatsResponse
import com.brareto.mughasilprovider.Models.ContactUsResponse
import com.brareto.mughasilprovider.Models.ConversationIdResponse
import com.brareto.mughasilprovider.Models.MainResponse
import com.brareto.mughasilprovider.Models.NotificationResponse
import com.brareto.mughasilprovider.Models.OrderDetailsResponse
import com.brareto.mughasilprovider.Models.OrdersResponse
import com.brareto.mughasilprovider.Models.SendChatResponse
import com.brareto.mughasilprovider.Models.SwitchNotification
import com.brareto.mughasilprovider.Models.UserResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit creates the implementation from this interface. Method names are free, but the
 * annotations fix the path, the HTTP verb and where each argument goes.
 */
interface Service {

    /**
     * Only the password is form-encoded into the body, and FormUrlEncoded needs at least that one
     * Field. Phone, device_id, device_type and lang travel in the query string.
     */
    @FormUrlEncoded
    @POST("sign-in")
    fun SignIn(
            @Query("phone") phone: String,
            @Field("password") password: String,
            @Query("device_id") device_id: String,
            @Query("device_type") device_type: String,
            @Query("lang") lang: String
    ): Call<UserResponse>

    /**
     * Sign-up without a picture. Email and another_number are nullable, and Retrofit drops each
     * from the URL when it is null.
     */
    @FormUrlEncoded
    @POST("sign-up-provider")
    fun SignUp(
            @Query("phone") phone: String,
            @Query("name") name: String,
            @Query("email") email: String?,
            @Query("address") address: String,
            @Query("lat") lat: String,
            @Query("lng") lng: String,
            @Query("another_number") another_number: String?,
            @Query("commercial") commercial: String,
            @Field("password") password: String,
            @Query("device_id") device_id: String,
            @Query("device_type") device_type: String
    ): Call<UserResponse>

    /**
     * Same path as SignUp but multipart. The password becomes a part named password, and avatar is
     * an unnamed MultipartBody.Part, which must carry its own form name and file body.
     */
    @Multipart
    @POST("sign-up-provider")
    fun SignUpwithImage(
            @Query("phone") phone: String,
            @Query("name") name: String,
            @Query("email") email: String?,
            @Query("address") address: String,
            @Query("lat") lat: String,
            @Query("lng") lng: String,
            @Query("another_number") another_number: String?,
            @Query("commercial") commercial: String,
            @Part("password") password: RequestBody,
            @Query("device_id") device_id: String,
            @Query("device_type") device_type: String,
            @Part avatar: MultipartBody.Part
    ): Call<UserResponse>

    /**
     * There is no body annotation, so every value, including the code, goes in the query string of
     * an empty POST.
     */
    @POST("check-code")
    fun CheckCode(
        @Query("phone") phone: String,
            @Query("user_id") user_id: Int,
            @Query("code") code: String,
            @Query("lang") lang: String
    ): Call<UserResponse>

    /**
     * The new password is a form field, while phone, user_id, code and lang stay in the query
     * string.
     */
    @FormUrlEncoded
    @POST("update-password")
    fun NewPass(
        @Query("phone") phone: String,
            @Query("user_id") user_id: Int,
        @Field("password") password: String,
            @Query("code") code: String,
        @Query("lang") lang: String
    ): Call<UserResponse>

    /**
     * Only phone and lang are sent, and the reply is parsed as UserResponse.
     */
    @POST("forget-password")
    fun ForGot(
        @Query("phone") phone: String,
        @Query("lang") lang: String): Call<UserResponse>

    /**
     * The reply is parsed as AboutAppResponse, so any data payload is read as a single string.
     */
    @POST("resend-code")
    fun ReSend(
        @Query("phone") phone: String,
        @Query("user_id") user_id: Int
    ): Call<AboutAppResponse>

    /**
     * The Kotlin parameter categories is sent under the key sub_category_id. This is a GET with no
     * authorization header.
     */
    @GET("products")
    fun products(@Query("sub_category_id") categories: Int): Call<CategoriesResponse>

    /**
     * The reply's MainModel holds the accepted, current, deleted, pending and refuse counts for
     * this provider_id.
     */
    @POST("count-orders")
    fun CountOrders(@Header("authorization") authorization: String,
        @Query("provider_id") provider_id: Int): Call<MainResponse>

    /**
     * Both lists are nullable strings, and a null one is dropped from the URL, so additions and
     * deletions can be sent on their own.
     */
    @POST("provider-add-categories")
    fun addCategories(
        @Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("categories") categories: String?,
        @Query("deleted_categories") deleted_categories: String?
    ): Call<BaseResponse>

    /**
     * Unlike addCategories, sub_categories is non-null and is sent on every call; only
     * deleted_sub_categories can be left out.
     */
    @POST("provider-add-sub-categories")
    fun addSubCategory(
        @Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("sub_categories") categories: String,
        @Query("deleted_sub_categories") deleted_categories: String?
    ): Call<BaseResponse>

    /**
     * The products value is sent on every call, and deleted_products is left out when null. The
     * reply is parsed as AboutAppResponse, not BaseResponse.
     */
    @POST("provider-add-products")
    fun addProduct(
        @Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("products") products: String,
        @Query("deleted_products") deleted_products: String?
    ): Call<AboutAppResponse>

    /**
     * Sends no profile field, only user_id and lang, and reads the user back from the returned
     * UserResponse.
     */
    @POST("edit-profile")
    fun getProfile(@Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("lang") lang: String
    ): Call<UserResponse>

    /**
     * Same edit-profile path, but multipart, with only the avatar part in the body.
     */
    @Multipart
    @POST("edit-profile")
    fun UpdateImage(@Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("lang") lang: String,
        @Part avatar: MultipartBody.Part
    ): Call<UserResponse>

    /**
     * Sends the location group only: address, lat and lng, all required strings.
     */
    @POST("edit-profile")
    fun updateLat(@Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("lang") lang: String,
        @Query("address") address: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String
    ): Call<UserResponse>

    /**
     * Name, address, coordinates and phone are all non-null, so every one of them is sent on each
     * call.
     */
    @POST("edit-profile")
    fun update(@Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("lang") lang: String,
        @Query("name") name: String,
        @Query("address") address: String,
        @Query("lat") lat: String,
        @Query("lng") lng: String,
        @Query("phone") phone: String
    ): Call<UserResponse>

    /**
     * The status string filters the list, and the reply's data is a list of OrderModel.
     */
    @POST("provider-orders")
    fun Orders(@Header("authorization") authorization: String,
        @Query("provider_id") provider_id: Int,
               @Query("status") status: String): Call<OrdersResponse>

    /**
     * Confirm and status are both optional and dropped when null, so one method covers
     * confirm-only, status-only or combined updates.
     */
    @POST("trsck-order-provider")
    fun track(@Header("authorization") authorization: String,
        @Query("provider_id") provider_id: Int,
        @Query("order_id") order_id: Int,
              @Query("confirm") confirm: Int?,
              @Query("status") status: String?
    ): Call<AboutAppResponse>

    /**
     * Active is a required Int flag, and only the BaseResponse fields come back.
     */
    @POST("provider-active")
    fun Active(@Header("authorization") authorization: String,
               @Query("provider_id") provider_id: Int,
               @Query("active") active: Int): Call<BaseResponse>

    /**
     * The deleted value is sent as a string alongside the provider and order ids.
     */
    @POST("provider-delete-order")
    fun deleteOrder(@Header("authorization") authorization: String,
        @Query("provider_id") provider_id: Int,
        @Query("order_id") order_id: Int,
        @Query("deleted") deleted: String
    ): Call<AboutAppResponse>

    /**
     * The Kotlin parameter user_id is sent under the key provider_id.
     */
    @POST("provider-notifications")
    fun Notifications(@Header("authorization") authorization: String,
        @Query("provider_id") user_id: Int
    ): Call<NotificationResponse>

    /**
     * Needs no authorization header. Name, email and message are each dropped when null, and the
     * reply lists SocialModel entries.
     */
    @POST("contact-us")
    fun Contact(
        @Query("name") name: String?,
        @Query("email") email: String?,
        @Query("message") message: String?
    ): Call<ContactUsResponse>

    /**
     * A null switch is left out of the URL, and the reply's data is a single Int.
     */
    @POST("switch-notification")
    fun switchNotification(@Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("switch") switch: Int?
    ): Call<SwitchNotification>

    /**
     * Same parameters and response type as switchNotification, but posts to show-phone.
     */
    @POST("show-phone")
    fun switchPhone(@Header("authorization") authorization: String,
                @Query("user_id") user_id: Int,
                @Query("switch") switch: Int?
    ): Call<SwitchNotification>

    /**
     * The page value picks which page of messages to load. The reply's paginate gives currentPage
     * and lastPage for deciding whether to ask for more.
     */
    @POST("conversation")
    fun Conversation(@Header("authorization") authorization: String,
        @Query("lang") lang: String,
        @Query("conversation_id") conversation_id: Int,
        @Query("user_id") user_id: Int,
        @Query("page") page: Int,
        @Query("app_type") app_type: String
    ): Call<ChatResponse>

    /**
     * The reply's data is one ChatModel rather than a list.
     */
    @POST("send-message")
    fun Send(@Header("authorization") authorization: String,
        @Query("lang") lang: String,
        @Query("user_id") user_id: Int,
        @Query("receiver_id") receiver_id: Int,
        @Query("conversation_id") conversation_id: Int,
        @Query("message") message: String
    ): Call<SendChatResponse>

    /**
     * Lists the conversations for user_id as ChatsModel entries.
     */
    @POST("my-conversations")
    fun Conversations(@Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("lang") lang: String
    ): Call<ChatsResponse>

    /**
     * The action value is optional and is left out of the URL when null.
     */
    @POST("details-order")
    fun OrderDetails(@Header("authorization") authorization: String,
        @Query("provider_id") provider_id: Int,
        @Query("order_id") order_id: Int,
        @Query("action") action: String?
    ): Call<OrderDetailsResponse>

    /**
     * Sends the same device_id and device_type keys that SignIn uses, together with user_id and
     * lang.
     */
    @POST("log-out")
    fun logOut(@Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("device_id") device_id: String,
        @Query("device_type") device_type: String,
        @Query("lang") lang: String
    ): Call<AboutAppResponse>

    /**
     * This GET needs authorization and is parsed into the same CategoriesResponse as the public
     * categories list.
     */
    @GET("provider-categories")
    fun providerCategories(@Header("authorization") authorization: String,
        @Query("user_id") user_id: Int
    ): Call<CategoriesResponse>

    /**
     * Takes no arguments and sends no header.
     */
    @GET("categories")
    fun categories(): Call<CategoriesResponse>

    /**
     * The category_id value selects the parent category, and the reply uses the same model as
     * categories.
     */
    @GET("sub-categories")
    fun subCategories(@Query("category_id") category_id: Int): Call<CategoriesResponse>

    /**
     * Posts the notification_id with user_id to delete-notification, and the reply is parsed as
     * AboutAppResponse.
     */
    @POST("delete-notification")
    fun delete(@Header("authorization") authorization: String,
        @Query("user_id") user_id: Int,
        @Query("notification_id") notification_id: Int
    ): Call<AboutAppResponse>

    /**
     * Both the current and the new password go in the form body; the header, lang and user_id go
     * elsewhere.
     */
    @FormUrlEncoded
    @POST("reset-password")
    fun resetPassword(@Header("authorization") authorization: String,
        @Query("lang") lang: String,
        @Query("user_id") user_id: Int,
        @Field("current_password") current_password: String,
        @Field("password") password: String
    ): Call<BaseResponse>

 /**
  * Sends user_id and provider_id, and the reply's data holds conversation_id, user_id, receiver_id
  * and lastPage.
  */
 @POST("conversation-id")
 fun ConversationID(@Header("authorization") authorization: String, @Query("user_id") user_id:Int, @Query("provider_id") provider_id:Int) :Call<ConversationIdResponse>

    /**
     * A bodiless POST with no header, whose text arrives in data as one string.
     */
    @POST("terms")
    fun Terms(): Call<AboutAppResponse>

    /**
     * Same shape as Terms, but posts to about.
     */
    @POST("about")
    fun AboutApp(): Call<AboutAppResponse>
}
