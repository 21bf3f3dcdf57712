package com.telretec.vipwink.data;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A file to store: its name (the storage key), content type and bytes.
 */
@Data
@AllArgsConstructor
public class FileData {

	private String name;
	private String contentType;
	/**
	 * Getter and setter share this array with the caller; no copy.
	 */
	private byte[] bytes;
}
