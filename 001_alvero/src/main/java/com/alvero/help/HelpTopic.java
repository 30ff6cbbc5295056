package com.alvero.help;

import com.alvero.version.ProductVersion;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

/**
 * URL without a base part, as page reference inside the docs. E.g. 'installation#1234'
 */
public final class HelpTopic {
  /**
   * EMPTY has an empty topic, no anchor and the default product.
   */
  @NotNull
  public final static HelpTopic EMPTY = new HelpTopic();

  @NotNull
  private final String topic;

  /**
   * HTML anchor name, without '#'
   */
  @Nullable
  private final String anchor;

  @NotNull
  private final DocProduct product;

  public HelpTopic(@NotNull String topic) {
    // Constructors without a product use DocProduct.getDefault().
    this(topic,null,DocProduct.getDefault());
  }

  public HelpTopic(@NotNull String topic, @Nullable String anchor) {
    this(topic,anchor,DocProduct.getDefault());
  }


  public HelpTopic(@NotNull String topic, @NotNull DocProduct product) {
    this(topic,null,product);
  }

  private HelpTopic() {
    this("", DocProduct.getDefault());
  }

  public HelpTopic(@NotNull String topic, @Nullable String anchor, @NotNull DocProduct product) {
    this.topic = topic;
    this.anchor = anchor;
    this.product = product;
  }

  @NotNull
  public String getTopic() {
    return topic;
  }

  @Nullable
  public String getAnchor() {
    return anchor;
  }

  /**
   * Returns {@code topic#anchor} or just {@code topic}, if anchor is null.
   */
  @NotNull
  public String toFullReference() {
    StringBuilder fullTopicReference = new StringBuilder();
    fullTopicReference.append(topic);
    if (anchor != null) {
      fullTopicReference.append('#').append(anchor);
    }
    return fullTopicReference.toString();
  }

  @NotNull
  public static HelpTopic parse(@NotNull String inputString) {
    // Splits at the first '#'. "a#b#c" gives topic "a" and anchor "b#c". "a#" gives an empty
    // anchor rather than null, so toFullReference returns "a#".
    int anchorIndex = inputString.indexOf('#');
    if (anchorIndex == -1) {
      return new HelpTopic(inputString);
    } else {
      String topicPart = inputString.substring(0, anchorIndex);
      String anchorPart = inputString.substring(anchorIndex + 1);
      return new HelpTopic(topicPart, anchorPart);
    }
  }

  /**
   * Site-relative URL of the help page, with the docs product path and the version in it.
   */
  public String getUrl() {
    // For example, topic "installation" with anchor "1234" and the default product gives
    // "/docs/java-profiler/" plus the version id plus "/help/installation.jsp#1234".
    return "/docs/" + product.getPath() + "/" + ProductVersion.getVersion().getVersionId() + "/help/" + topic + ".jsp" + (anchor != null ? ("#" + anchor) : "");
  }

  @NotNull
  public HelpTopic withAnchor(@NotNull String anchor) {
    // The topic and product are kept; only the anchor is replaced.
    return new HelpTopic(topic, anchor, product);
  }
}
