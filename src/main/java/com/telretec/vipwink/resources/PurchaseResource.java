/*
 * Carries a purchase as JSON: Jackson renames several fields (purchaseTime to transactionDate,
 * productId to androidProductId), ignores unknown input properties and leaves out null or empty
 * values on output. Lombok equality also includes BaseResource's fields.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import lombok.Data;
import lombok.EqualsAndHashCode;

@JsonIgnoreProperties( ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonTypeName("purchase")
@EqualsAndHashCode(callSuper = true)
@Data
public class PurchaseResource extends BaseResource {

    @JsonProperty("transactionDate")
    long purchaseTime;

    String packageName;

    @JsonProperty("androidProductId")
    String productId;

    @JsonProperty("transactionId")
    String purchaseToken;

    /**
     * A string, not a boolean; the argument constructor never sets it, so both constructors leave
     * it "true".
     */
    String skipAndroidVerification = "true";

    String idToken;

    @JsonProperty("accountId")
    Long userId;

    Long celebrityId;

    /**
     * Lets Jackson create an empty instance before filling its fields during deserialization.
     */
    public PurchaseResource() {}

    public PurchaseResource(long purchaseTime, String packageName, String productId, String purchaseToken, String idToken, Long userId,
                            Long celebrityId) {
        this.purchaseTime = purchaseTime;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.idToken = idToken;
        this.userId = userId;
        this.celebrityId = celebrityId;
    }
}
