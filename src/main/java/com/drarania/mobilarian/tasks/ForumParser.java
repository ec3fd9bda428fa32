/*
 * Turns fragments of crawled forum pages into the app's model objects. Security and search tokens
 * become CacheDao entries stamped with the current time. Forum blocks become SubCategory objects,
 * thread rows become TopicItem or SubscriptionItem, posts become PostItem, and message blocks
 * become TopicSummary. Each static method looks up a fixed set of CSS selectors and fills only the
 * fields whose elements are found. Each returns null when an exception escapes, and also when its
 * anchor element is missing, where it has one. The thread, reply and message parsers edit the
 * passed element in place by removing, renaming or appending nodes, so callers see the changed
 * tree afterwards.
 */
package com.drarania.mobilarian.tasks;

import java.util.Date;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import com.drarania.mobilarian.database.CacheDao;
import com.drarania.mobilarian.database.RequestRecords;
import com.drarania.mobilarian.forum.SubCategory;
import com.drarania.mobilarian.forum.TopicItem;
import com.drarania.mobilarian.forum.TopicSummary;
import com.drarania.mobilarian.subscriptions.SubscriptionItem;
import com.drarania.mobilarian.thread.PostItem;
import com.drarania.mobilarian.base.Logger;

/**
 * Utility class to extract structured data from crawled Mobilarian Web Pages.
 */
public class ForumParser {

    /**
     * Extracts Security Token
     */
    public static CacheDao parseSecurityToken(Connection.Response response) {
        try {
            // Only an XML response is read. The prefix includes the semicolon, so the content type
            // must carry parameters after "text/xml" to be accepted; otherwise the method returns
            // null.
            if (response.contentType().startsWith("text/xml;")) {
                Elements tokenElements = response.parse().select("securitytoken");
                if (tokenElements.size() > 0) {
                    // Only the first securitytoken element is used. Its text is trimmed and paired
                    // with the current time formatted by RequestRecords.dateFormat.
                    return new CacheDao(tokenElements.first().text().trim(), RequestRecords.dateFormat.format(new Date()), 1);
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        // Null means no token: the content type did not match, there was no securitytoken element,
        // or parsing threw.
        return null;
    }

    /***
     * Parses an html document into a category or sub-category object.
     */
    public static SubCategory parseForumInfo(Element html) {
        try {
            // Without a div.foruminfo block the element is not treated as a forum entry and null
            // is returned. When there are several, only the first is read.
            Elements forumInfo = html.select("div.foruminfo");
            if (forumInfo.size() > 0) {
                // The id is taken from the outer element's own id attribute, not from the
                // foruminfo block.
                SubCategory subCategory = new SubCategory(html.attr("id"));
                Elements title = forumInfo.first().select("div.titleline");
                // Title and subtitle are optional. When either is absent its setter is not called,
                // and the field keeps the SubCategory default.
                if (title.size() > 0) subCategory.setTitle(title.first().text());

                Elements subtitle = forumInfo.first().select("p.forumdescription");
                if (subtitle.size() > 0) subCategory.setSubtitle(subtitle.first().text());

                return subCategory;
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /***
     * Parses an html document into a category or sub-category object using a given id.
     */
    public static SubCategory parseForumInfoWithId(Element html, String id) {
        try {
            Elements forumInfo = html.select("div.foruminfo");
            if (forumInfo.size() > 0) {
                // This works like parseForumInfo, except that the id comes from the caller instead
                // of the element's id attribute.
                SubCategory subCategory = new SubCategory(id);
                Elements title = forumInfo.first().select("div.titleline");
                if (title.size() > 0) subCategory.setTitle(title.first().text());

                Elements subtitle = forumInfo.first().select("p.forumdescription");
                if (subtitle.size() > 0) subCategory.setSubtitle(subtitle.first().text());

                return subCategory;
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /**
     * Parses an html document into a thread object.
     */
    public static TopicItem parseThread(Element html) {
        try {
            // No anchor is required here, so a TopicItem is returned whenever no exception occurs.
            // It may hold only its id if none of the expected blocks are present.
            TopicItem thread = new TopicItem(html.attr("id"));

            Elements threadInfo = html.select("div.threadinfo");
            if (threadInfo.size() > 0) {
                Elements threadTitles = threadInfo.first().select("h3.threadtitle");
                if (threadTitles.size() > 0) {
                    // A deleted thread gets its plain heading text wrapped in a grey font tag as
                    // its display title. setTitle is not called, and the heading is not edited.
                    if (html.hasClass("deleted")) {
                        thread.setDisplayTitle("<font color='#9e9e9e'>" + threadTitles.first().text() + "</font>");
                    } else {
                        // The a.title link is replaced by an appended font/b element holding the
                        // same text. The display HTML therefore shows the title bold and orange
                        // without a link, placed after whatever else the heading holds.
                        Elements title = threadTitles.first().select("a.title");
                        if (title.size() > 0) {
                            // The title must be stored before the link is removed, because the
                            // appended element reads it back through getTitle.
                            thread.setTitle(title.first().text());
                            title.remove();
                            threadTitles.first().appendElement("font").attr("color", "#FF7D02").appendElement("b").text(thread.getTitle());
                        }

                        // Only the first jump-to-new-post link is stripped, so that it does not
                        // appear in the display HTML.
                        Elements gotoNewPost = threadTitles.first().select("a[id^=thread_gotonew]");
                        if (gotoNewPost.size() > 0) gotoNewPost.get(0).remove();

                        // The display title is the heading's inner HTML after these edits. For
                        // example, an h3 holding only <a class="title">Foo</a> ends up as <font
                        // color="#FF7D02"><b>Foo</b></font>.
                        thread.setDisplayTitle(threadTitles.first().html());
                    }
                }

                // The search covers every threadinfo block, not just the first, but only its first
                // match is read.
                Elements threadMeta = threadInfo.select("div.threadmeta");
                if (threadMeta.size() > 0) {
                    Elements authorLink = threadMeta.first().select("a.username");
                    if (authorLink.size() > 0) {
                        thread.setAuthor(authorLink.first().text());
                        thread.setAuthorUrl(authorLink.first().attr("href"));

                        // The date is the text node right after the author link, with every ", "
                        // removed: ", 3 hours ago" becomes "3 hours ago". If the next sibling is
                        // an element or absent, no date is set.
                        Node next = authorLink.first().nextSibling();
                        if (next instanceof TextNode) {
                            thread.setDate(((TextNode) next).text().replace(", ", ""));
                        }
                    }

                    Elements pagination = threadMeta.select("dl.pagination");
                    if (pagination.size() > 0) {
                        // The page count is the text of the last showthread.php?t= link, so links
                        // 1, 2, 3, 12 give 12. Non-numeric text throws, is logged only at debug
                        // level, and leaves the count unset.
                        Elements paging = pagination.first().select("a[href^=showthread.php?t=]");
                        if (paging.size() > 0) {
                            try {
                                thread.setPageCount(Integer.parseInt(paging.last().text()));
                            } catch (Exception ex) {
                                Logger.debug(ex.toString());
                            }
                        }
                    }
                }
            }

            // The stats are positional: the first child is the reply count and the second is the
            // view count. This list is searched in the whole element, not inside threadinfo.
            Elements threadStats = html.select("ul.threadstats");
            if (threadStats.size() > 0) {
                Elements stats = threadStats.first().children();
                if (stats.size() > 0) {
                    try {
                        // The label, surrounding spaces and thousands commas are stripped, so
                        // "Replies: 1,234" gives 1234. Each count is parsed in its own try, so a
                        // bad reply count does not block the view count.
                        thread.setReplies(Integer.parseInt(stats.first().text().replace("Replies:", "").trim().replace(",", "")));
                    } catch (Exception ex) {
                        Logger.debug(ex.toString());
                    }
                }
                if (stats.size() > 1) {
                    try {
                        thread.setViews(Integer.parseInt(stats.get(1).text().replace("Views:", "").trim().replace(",", "")));
                    } catch (Exception ex) {
                        Logger.debug(ex.toString());
                    }
                }
            }

            return thread;
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /**
     * Parses an html document into a search result thread object.
     */
    public static TopicItem parseSearchResult(Element html, String requestId) {
        try {
            // The id is the caller's requestId rather than the element's id attribute, so results
            // parsed with the same requestId share it.
            TopicItem thread = new TopicItem(requestId);

            Elements threadInfo = html.select("div.threadinfo");
            if (threadInfo.size() > 0) {
                // Search results use an h3.searchtitle heading. Title, meta, pagination and stats
                // otherwise follow parseThread, including the in-place edits to the heading.
                Elements threadTitles = threadInfo.first().select("h3.searchtitle");
                if (threadTitles.size() > 0) {
                    if (html.hasClass("deleted")) {
                        thread.setDisplayTitle("<font color='#9e9e9e'>" + threadTitles.first().text() + "</font>");
                    } else {
                        Elements title = threadTitles.first().select("a.title");
                        if (title.size() > 0) {
                            thread.setTitle(title.first().text());
                            title.remove();
                            threadTitles.first().appendElement("font").attr("color", "#FF7D02").appendElement("b").text(thread.getTitle());
                        }

                        Elements gotoNewPost = threadTitles.first().select("a[id^=thread_gotonew]");
                        if (gotoNewPost.size() > 0) gotoNewPost.get(0).remove();

                        thread.setDisplayTitle(threadTitles.first().html());
                    }
                }

                Elements threadMeta = threadInfo.select("div.threadmeta");
                if (threadMeta.size() > 0) {
                    Elements authorLink = threadMeta.first().select("a.username");
                    if (authorLink.size() > 0) {
                        thread.setAuthor(authorLink.first().text());
                        thread.setAuthorUrl(authorLink.first().attr("href"));

                        Node next = authorLink.first().nextSibling();
                        if (next instanceof TextNode) {
                            thread.setDate(((TextNode) next).text().replace(", ", ""));
                        }
                    }

                    Elements pagination = threadMeta.select("dl.pagination");
                    if (pagination.size() > 0) {
                        Elements paging = pagination.first().select("a[href^=showthread.php?t=]");
                        if (paging.size() > 0) {
                            try {
                                thread.setPageCount(Integer.parseInt(paging.last().text()));
                            } catch (Exception ex) {
                                Logger.debug(ex.toString());
                            }
                        }
                    }
                }
            }

            Elements threadStats = html.select("ul.threadstats");
            if (threadStats.size() > 0) {
                Elements stats = threadStats.first().children();
                if (stats.size() > 0) {
                    try {
                        thread.setReplies(Integer.parseInt(stats.first().text().replace("Replies:", "").trim().replace(",", "")));
                    } catch (Exception ex) {
                        Logger.debug(ex.toString());
                    }
                }
                if (stats.size() > 1) {
                    try {
                        thread.setViews(Integer.parseInt(stats.get(1).text().replace("Views:", "").trim().replace(",", "")));
                    } catch (Exception ex) {
                        Logger.debug(ex.toString());
                    }
                }
            }

            // The first forumdisplay.php?f= link in div.threadpostedin gives the name and href of
            // the forum the result was posted in.
            Elements threadPostedIn = html.select("div.threadpostedin");
            if (threadPostedIn.size() > 0) {
                Elements forumLink = threadPostedIn.first().select("a[href^=forumdisplay.php?f=]");
                if (forumLink.size() > 0) {
                    thread.setForumName(forumLink.first().text());
                    thread.setForumUrl(forumLink.first().attr("href"));
                }
            }

            return thread;
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /***
     * Parses a page with a title and a post content block.
     */
    public static com.drarania.mobilarian.forum.Forum parseTitledPost(Element html, String requestId) {
        try {
            // An item is returned only when an h2.title exists anywhere in the element. The
            // description is optional and holds the inner HTML of the first post content block,
            // not its plain text.
            com.drarania.mobilarian.forum.Forum item = new com.drarania.mobilarian.forum.Forum(requestId);
            Elements title = html.select("h2.title");
            if (title.size() > 0) {
                item.setTitle(title.first().text());

                Elements content = html.select("blockquote.postcontent");
                if (content.size() > 0) {
                    item.setDescription(content.first().html());
                }

                return item;
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /**
     * Parses an html document into a reply thread object.
     */
    public static PostItem parseReply(Element html) {
        try {
            // A PostItem is always returned unless something throws. Each field is set only when
            // its element is found.
            PostItem reply = new PostItem(html.attr("id"));

            Elements postHead = html.select("div.posthead");
            if (postHead.size() > 0) {
                Elements postDate = postHead.first().select("span.date");
                if (postDate.size() > 0) reply.setDate(postDate.first().text());
            }

            // Author, avatar, rank, content, attachments and edit note are all read inside
            // div.postdetails. Without it, the reply carries at most its id and date.
            Elements postDetails = html.select("div.postdetails");
            if (postDetails.size() > 0) {
                Elements authorLink = postDetails.first().select("a.username");
                if (authorLink.size() > 0) {
                    reply.setAuthor(authorLink.first().text());
                    reply.setAuthorUrl(authorLink.first().attr("href"));
                }

                Elements avatarLink = postDetails.select("a.postuseravatar");
                if (avatarLink.size() > 0) {
                    Elements avatar = avatarLink.select("img");
                    if (avatar.size() > 0) {
                        // absUrl resolves src against the document's base URI. jsoup returns an
                        // empty string when it cannot build an absolute URL.
                        reply.setAvatarUrl(avatar.first().absUrl("src"));
                    }
                }

                Elements rank = postDetails.select("span.rank");
                if (rank.size() > 0) reply.setRank(rank.first().html());

                Elements content = postDetails.select("blockquote.postcontent");
                if (content.size() > 0) {
                    // Every div.bbcode_quote in the content is renamed to blockquote in place
                    // before serializing. Quotes therefore appear as blockquote elements in the
                    // stored content and in the caller's tree.
                    Elements nestedBlockQuote = content.first().select("div.bbcode_quote");
                    if (nestedBlockQuote.size() > 0) nestedBlockQuote.tagName("blockquote");
                    reply.setContent(content.first().html());
                }

                Elements attachmentContainer = postDetails.select("div.attachments");
                if (attachmentContainer.size() > 0) {
                    // Each thumbnail's absolute src is added in document order.
                    Elements thumbnails = attachmentContainer.select("img.thumbnail");
                    for (Element temp : thumbnails) {
                        reply.addThumbnail(temp.absUrl("src"));
                    }

                    Elements attachedFilesHeader = attachmentContainer.select("img[alt=Attached Files]");
                    if (attachedFilesHeader.size() > 0) {
                        // The attached-files section is found through its header image, alt
                        // "Attached Files", and the outer HTML of that image's grandparent is
                        // stored. This relies on the header sitting two levels inside the section.
                        reply.setAttachedFiles(attachedFilesHeader.first().parent().parent().outerHtml());
                    }
                }

                Elements lastedited = postDetails.select("blockquote.lastedited");
                if (lastedited.size() > 0) reply.setLastEdited(lastedited.first().text());
            }

            return reply;
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /***
     * Parses an html document into a message summary.
     */
    public static TopicSummary parseMessage(Element html) {
        try {
            // A summary is returned only when a span.date exists, and that date text becomes its
            // title.
            TopicSummary topicSummary = new TopicSummary(html.attr("id"));

            Elements postDate = html.select("span.date");
            if (postDate.size() > 0) {
                topicSummary.setTitle(postDate.first().text());

                Elements userInfo = html.select("div.userinfo");
                if (userInfo.size() > 0) {
                    // Every ul.popupbody in the element is removed before the user info is
                    // serialized, so popup contents are left out of the summary. The removal also
                    // changes the caller's tree.
                    Elements popup = html.select("ul.popupbody");
                    if (popup.size() > 0) popup.remove();
                    topicSummary.setSummary(userInfo.first().html());
                }

                Elements postRow = html.select("div.postrow");
                if (postRow.size() > 0) {
                    Elements thanksHeader = postRow.select("h2.title");
                    // Each h2.title in the post rows is renamed to B before the first row is
                    // serialized, so headings are stored as bold inline text.
                    if (thanksHeader.size() > 0) thanksHeader.tagName("B");

                    topicSummary.setExtra(postRow.first().html());
                }

                Elements nodeControls = html.select("div.nodecontrols");
                if (nodeControls.size() > 0) nodeControls.remove();

                return topicSummary;
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /**
     * Parses an html document into a subscription thread object.
     */
    public static SubscriptionItem parseThreadSummary(Element html) {
        try {
            // Title, meta and pagination handling follow parseThread. This method also reads the
            // last-post block and the delete checkbox name.
            SubscriptionItem thread = new SubscriptionItem(html.attr("id"));

            Elements threadInfo = html.select("div.threadinfo");
            if (threadInfo.size() > 0) {
                Elements threadTitles = threadInfo.first().select("h3.threadtitle");
                if (threadTitles.size() > 0) {
                    if (html.hasClass("deleted")) {
                        thread.setDisplayTitle("<font color='#9e9e9e'>" + threadTitles.first().text() + "</font>");
                    } else {
                        Elements title = threadTitles.first().select("a.title");
                        if (title.size() > 0) {
                            thread.setTitle(title.first().text());
                            title.remove();
                            threadTitles.first().appendElement("font").attr("color", "#FF7D02").appendElement("b").text(thread.getTitle());
                        }

                        Elements gotoNewPost = threadTitles.first().select("a[id^=thread_gotonew]");
                        if (gotoNewPost.size() > 0) gotoNewPost.get(0).remove();

                        thread.setDisplayTitle(threadTitles.first().html());
                    }
                }

                Elements threadMeta = threadInfo.select("div.threadmeta");
                if (threadMeta.size() > 0) {
                    Elements authorLink = threadMeta.first().select("a.username");
                    if (authorLink.size() > 0) {
                        thread.setAuthor(authorLink.first().text());
                        thread.setAuthorUrl(authorLink.first().attr("href"));

                        Node next = authorLink.first().nextSibling();
                        if (next instanceof TextNode) {
                            thread.setDate(((TextNode) next).text().replace(", ", ""));
                        }
                    }

                    Elements pagination = threadMeta.select("dl.pagination");
                    if (pagination.size() > 0) {
                        Elements paging = pagination.first().select("a[href^=showthread.php?t=]");
                        if (paging.size() > 0) {
                            try {
                                thread.setPageCount(Integer.parseInt(paging.last().text()));
                            } catch (Exception ex) {
                                Logger.debug(ex.toString());
                            }
                        }
                    }
                }
            }

            Elements threadLastPost = html.select("dl.threadlastpost");
            if (threadLastPost.size() > 0) {
                // The last poster's name and URL come from the first username link in
                // dl.threadlastpost.
                Elements threadAuthor = threadLastPost.first().select("a.username");
                if (threadAuthor.size() > 0) {
                    thread.setLastAuthorUrl(threadAuthor.first().attr("href"));
                    thread.setLastAuthor(threadAuthor.first().text());
                }

                Elements threadDate = threadLastPost.first().select("a.lastpostdate");
                // The last post date is the full text of the date link's parent, so it includes
                // the link's text together with any sibling text inside that parent.
                if (threadDate.size() > 0) thread.setLastPostDate(threadDate.first().parent().text());
            }

            // The name of the first input whose name starts with deletebox is stored as is. It is
            // not set when the row has no such input.
            Elements deleteBox = html.select("input[name^=deletebox]");
            if (deleteBox.size() > 0) thread.setDeleteBoxName(deleteBox.first().attr("name"));
            return thread;
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /**
     * Extracts Search Token
     */
    public static CacheDao parseSearchToken(Element html) {
        try {
            // The token is read from the securitytoken input of form#searchform inside
            // div.body_wrapper, and each level must exist or null is returned. val() returns the
            // value attribute untrimmed, unlike the trimmed text in parseSecurityToken.
            Elements bodyContent = html.select("div.body_wrapper");
            if (bodyContent.size() > 0) {
                Elements searchForm = bodyContent.first().select("form#searchform");
                if (searchForm.size() > 0) {
                    Elements securityToken = searchForm.first().select("input[name=securitytoken]");
                    if (securityToken.size() > 0) {
                        return new CacheDao(securityToken.first().val(), RequestRecords.dateFormat.format(new Date()), 1);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }
}
