/*
 * JSON body for a crop rectangle on the picture named by pictureId. Width and height bind to the
 * short keys "w" and "h".
 */
package com.telretec.vipwink.domain.resources;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImageCropResource {

	@JsonProperty("pictureId")
	public String pictureId;

	@JsonProperty("x")
	public Integer x;

	@JsonProperty("y")
	public Integer y;

	@JsonProperty("x2")
	public Integer x2;

	@JsonProperty("y2")
	public Integer y2;

	@JsonProperty("w")
	public Integer width;

	@JsonProperty("h")
	public Integer height;
}
