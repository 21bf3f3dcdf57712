/*
 * Wraps a JSON "images_url" array as a typed list; any other properties in the payload are ignored
 * when reading.
 */
package com.telretec.vipwink.resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TutorialBaseCollectionResource <T>
{
    @JsonProperty("images_url")
    private List<T> tutorialUrlList;
}
