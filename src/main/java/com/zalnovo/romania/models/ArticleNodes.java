/*
 * Wrapper for an array of ArticleNode, the shape both JSON requests parse into.
 */
package com.zalnovo.romania.models;

public class ArticleNodes
{
  public ArticleNode[] nodes;

  public ArticleNode[] getNodes()
  {
    return nodes;
  }

  public void setNodes(ArticleNode[] nodes)
  {
    this.nodes = nodes;
  }
}
