/*
 * Holder for one Article, the element type of ArticleNodes.
 */
package com.zalnovo.romania.models;

public class ArticleNode
{

  public Article node;

  public Article getNode()
  {
    return node;
  }

  public void setNode(Article node)
  {
    this.node = node;
  }
}
