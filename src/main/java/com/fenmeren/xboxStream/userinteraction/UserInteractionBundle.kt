/*
 * Describes one user prompt: title, labels, optional input, media and buttons. Only titleLabel
 * lacks a default, and explanationTopLabel and videoMedia stay reassignable.
 */
package com.fenmeren.xboxStream.userinteraction

data class UserInteractionBundle (
    val identifier: Int? = null,
    val titleLabel: String?,
    var explanationTopLabel: String? = null,
    val inputType: Int? = null,
    val inputHint: String? = null,
    val explanationBottomLabel: String? = null,
    val imgMedia: DescriptionItemImgMedia? = null,
    var videoMedia: DescriptionItemVideoMedia? = null,
    val btnText: String? = null,
    val withCancelBtn: Boolean = false
)
