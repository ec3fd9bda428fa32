package com.drarania.mobilarian.tasks;

import java.util.Date;

import com.drarania.mobilarian.database.CacheDao;
import com.drarania.mobilarian.database.RequestRecords;
import com.drarania.mobilarian.forum.SubCategory;
import com.drarania.mobilarian.forum.TopicItem;
import com.drarania.mobilarian.forum.TopicSummary;
import com.drarania.mobilarian.subscriptions.SubscriptionItem;
import com.drarania.mobilarian.thread.Reply;
import com.drarania.mobilarian.base.Logger;

/**
 * Utility class to extract structured data from crawled Mobilarian Web Pages.
 */
public class ForumParser {

    /**
     * Extracts Security Token
     */
    public static CacheDao parseSecurityToken(org.b.a_2.e response) {
        try {
            // Only XML responses carry the token element; any other content type falls through and
            // returns null.
            if (response.f().startsWith("text/xml;")) {
                org.b.e.c tokenElements = response.g().g("securitytoken");
                if (tokenElements.size() > 0) {
                    // The token text is trimmed and stamped with the current time in the shared
                    // records format; the final 1 is passed unchanged to every token record built
                    // here.
                    return new CacheDao(tokenElements.d().A().trim(), RequestRecords.dateFormat.format(new Date()), 1);
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /***
     * Parses an html document into a category or sub-category object.
     */
    public static SubCategory parseForumInfo(org.b.c.i html) {
        try {
            org.b.e.c forumInfo = html.g("div.foruminfo");
            if (forumInfo.size() > 0) {
                // The new object takes its id from the element's own "id" attribute, so the
                // element passed in must be the forum's container rather than the whole page.
                SubCategory subCategory = new SubCategory(html.c("id"));
                // Title and subtitle are optional; a forum block missing either still yields an
                // object, with that field left unset.
                org.b.e.c title = forumInfo.d().g("div.titleline");
                if (title.size() > 0) subCategory.setTitle(title.d().A());

                org.b.e.c subtitle = forumInfo.d().g("p.forumdescription");
                if (subtitle.size() > 0) subCategory.setSubtitle(subtitle.d().A());

                return subCategory;
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        // Null means no forum info block was found or parsing threw; callers must check for it.
        return null;
    }

    /***
     * Parses an html document into a category or sub-category object using a given id.
     */
    public static SubCategory parseForumInfoWithId(org.b.c.i html, String id) {
        try {
            org.b.e.c forumInfo = html.g("div.foruminfo");
            if (forumInfo.size() > 0) {
                // Same parsing as parseForumInfo, but the caller supplies the id for markup whose
                // element carries none.
                SubCategory subCategory = new SubCategory(id);
                org.b.e.c title = forumInfo.d().g("div.titleline");
                if (title.size() > 0) subCategory.setTitle(title.d().A());

                org.b.e.c subtitle = forumInfo.d().g("p.forumdescription");
                if (subtitle.size() > 0) subCategory.setSubtitle(subtitle.d().A());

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
    public static TopicItem parseThread(org.b.c.i html) {
        try {
            TopicItem thread = new TopicItem(html.c("id"));

            org.b.e.c threadInfo = html.g("div.threadinfo");
            if (threadInfo.size() > 0) {
                org.b.e.c threadTitles = threadInfo.d().g("h3.threadtitle");
                if (threadTitles.size() > 0) {
                    // A deleted thread keeps its plain text title, greyed out, and skips the link
                    // rewriting below.
                    if (html.i("deleted")) {
                        thread.setDisplayTitle("<font color='#9e9e9e'>" + threadTitles.d().A() + "</font>");
                    } else {
                        org.b.e.c title = threadTitles.d().g("a.title");
                        if (title.size() > 0) {
                            thread.setTitle(title.d().A());
                            // The title link is removed and replaced by an orange bold copy of its
                            // text, so the display title holds no link to the thread.
                            title.c();
                            threadTitles.d().h("font").b("color", "#FF7D02").h("b").d(thread.getTitle());
                        }

                        org.b.e.c gotoNewPost = threadTitles.d().g("a[id^=thread_gotonew]");
                        // Only the first "go to new post" link is dropped before the remaining
                        // heading markup is captured as the display title.
                        if (gotoNewPost.size() > 0) gotoNewPost.get(0).L();

                        thread.setDisplayTitle(threadTitles.d().E());
                    }
                }

                org.b.e.c threadMeta = threadInfo.b("div.threadmeta");
                if (threadMeta.size() > 0) {
                    org.b.e.c authorLink = threadMeta.d().g("a.username");
                    if (authorLink.size() > 0) {
                        thread.setAuthor(authorLink.d().A());
                        thread.setAuthorUrl(authorLink.d().c("href"));

                        // The date is read from the text node directly after the author link; if
                        // anything else follows the link, no date is set.
                        org.b.c.m next = authorLink.d().N();
                        if (next instanceof org.b.c.o) {
                            // The ", " separator is stripped everywhere in that text, not just at
                            // its start.
                            thread.setDate(((org.b.c.o) next).b().replace(", ", ""));
                        }
                    }

                    org.b.e.c pagination = threadMeta.b("dl.pagination");
                    if (pagination.size() > 0) {
                        org.b.e.c paging = pagination.d().g("a[href^=showthread.php?t=]");
                        if (paging.size() > 0) {
                            try {
                                // The last paging link is taken as the page count; a link whose
                                // text is not a number leaves the count unset and is only logged.
                                thread.setPageCount(Integer.parseInt(paging.e().A()));
                            } catch (Exception ex) {
                                Logger.debug(ex.toString());
                            }
                        }
                    }
                }
            }

            org.b.e.c threadStats = html.g("ul.threadstats");
            if (threadStats.size() > 0) {
                // The first list item is read as replies and the second as views; a missing item
                // simply leaves that count unset.
                org.b.e.c stats = threadStats.d().s();
                if (stats.size() > 0) {
                    try {
                        // Labels and thousands separators are removed before parsing, e.g.
                        // "Replies: 1,234" becomes 1234.
                        thread.setReplies(Integer.parseInt(stats.d().A().replace("Replies:", "").trim().replace(",", "")));
                    } catch (Exception ex) {
                        Logger.debug(ex.toString());
                    }
                }
                if (stats.size() > 1) {
                    try {
                        thread.setViews(Integer.parseInt(stats.get(1).A().replace("Views:", "").trim().replace(",", "")));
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
    public static TopicItem parseSearchResult(org.b.c.i html, String requestId) {
        try {
            // Search results are keyed by the caller's request id, not by an attribute on the
            // element.
            TopicItem thread = new TopicItem(requestId);

            org.b.e.c threadInfo = html.g("div.threadinfo");
            if (threadInfo.size() > 0) {
                org.b.e.c threadTitles = threadInfo.d().g("h3.searchtitle");
                if (threadTitles.size() > 0) {
                    if (html.i("deleted")) {
                        thread.setDisplayTitle("<font color='#9e9e9e'>" + threadTitles.d().A() + "</font>");
                    } else {
                        org.b.e.c title = threadTitles.d().g("a.title");
                        if (title.size() > 0) {
                            thread.setTitle(title.d().A());
                            title.c();
                            threadTitles.d().h("font").b("color", "#FF7D02").h("b").d(thread.getTitle());
                        }

                        org.b.e.c gotoNewPost = threadTitles.d().g("a[id^=thread_gotonew]");
                        if (gotoNewPost.size() > 0) gotoNewPost.get(0).L();

                        thread.setDisplayTitle(threadTitles.d().E());
                    }
                }

                org.b.e.c threadMeta = threadInfo.b("div.threadmeta");
                if (threadMeta.size() > 0) {
                    org.b.e.c authorLink = threadMeta.d().g("a.username");
                    if (authorLink.size() > 0) {
                        thread.setAuthor(authorLink.d().A());
                        thread.setAuthorUrl(authorLink.d().c("href"));

                        org.b.c.m next = authorLink.d().N();
                        if (next instanceof org.b.c.o) {
                            thread.setDate(((org.b.c.o) next).b().replace(", ", ""));
                        }
                    }

                    org.b.e.c pagination = threadMeta.b("dl.pagination");
                    if (pagination.size() > 0) {
                        org.b.e.c paging = pagination.d().g("a[href^=showthread.php?t=]");
                        if (paging.size() > 0) {
                            try {
                                thread.setPageCount(Integer.parseInt(paging.e().A()));
                            } catch (Exception ex) {
                                Logger.debug(ex.toString());
                            }
                        }
                    }
                }
            }

            org.b.e.c threadStats = html.g("ul.threadstats");
            if (threadStats.size() > 0) {
                org.b.e.c stats = threadStats.d().s();
                if (stats.size() > 0) {
                    try {
                        thread.setReplies(Integer.parseInt(stats.d().A().replace("Replies:", "").trim().replace(",", "")));
                    } catch (Exception ex) {
                        Logger.debug(ex.toString());
                    }
                }
                if (stats.size() > 1) {
                    try {
                        thread.setViews(Integer.parseInt(stats.get(1).A().replace("Views:", "").trim().replace(",", "")));
                    } catch (Exception ex) {
                        Logger.debug(ex.toString());
                    }
                }
            }

            // Only search results carry the forum the thread was posted in; it is read from the
            // first forum link.
            org.b.e.c threadPostedIn = html.g("div.threadpostedin");
            if (threadPostedIn.size() > 0) {
                org.b.e.c forumLink = threadPostedIn.d().g("a[href^=forumdisplay.php?f=]");
                if (forumLink.size() > 0) {
                    thread.setForumName(forumLink.d().A());
                    thread.setForumUrl(forumLink.d().c("href"));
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
    public static com.drarania.mobilarian.forum.Forum parseTitledPost(org.b.c.i html, String requestId) {
        try {
            com.drarania.mobilarian.forum.Forum item = new com.drarania.mobilarian.forum.Forum(requestId);
            org.b.e.c title = html.g("h2.title");
            // Without an h2 title the page is not treated as a titled post and null is returned,
            // even if content exists.
            if (title.size() > 0) {
                item.setTitle(title.d().A());

                org.b.e.c content = html.g("blockquote.postcontent");
                if (content.size() > 0) {
                    item.setDescription(content.d().E());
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
    public static Reply parseReply(org.b.c.i html) {
        try {
            Reply reply = new Reply(html.c("id"));

            org.b.e.c postHead = html.g("div.posthead");
            if (postHead.size() > 0) {
                org.b.e.c postDate = postHead.d().g("span.date");
                if (postDate.size() > 0) reply.setDate(postDate.d().A());
            }

            org.b.e.c postDetails = html.g("div.postdetails");
            if (postDetails.size() > 0) {
                org.b.e.c authorLink = postDetails.d().g("a.username");
                if (authorLink.size() > 0) {
                    reply.setAuthor(authorLink.d().A());
                    reply.setAuthorUrl(authorLink.d().c("href"));
                }

                org.b.e.c avatarLink = postDetails.b("a.postuseravatar");
                if (avatarLink.size() > 0) {
                    org.b.e.c avatar = avatarLink.b("img");
                    if (avatar.size() > 0) {
                        reply.setAvatarUrl(avatar.d().a("src"));
                    }
                }

                org.b.e.c rank = postDetails.b("span.rank");
                if (rank.size() > 0) reply.setRank(rank.d().E());

                org.b.e.c content = postDetails.b("blockquote.postcontent");
                if (content.size() > 0) {
                    // Quoted blocks are wrapped in a blockquote element so the stored HTML keeps
                    // quotes visually separate.
                    org.b.e.c nestedBlockQuote = content.d().g("div.bbcode_quote");
                    if (nestedBlockQuote.size() > 0) nestedBlockQuote.a("blockquote");
                    reply.setContent(content.d().E());
                }

                org.b.e.c attachmentContainer = postDetails.b("div.attachments");
                if (attachmentContainer.size() > 0) {
                    org.b.e.c thumbnails = attachmentContainer.b("img.thumbnail");
                    for (org.b.c.i temp : thumbnails) {
                        reply.addThumbnail(temp.a("src"));
                    }

                    org.b.e.c attachedFilesHeader = attachmentContainer.b("img[alt=Attached Files]");
                    if (attachedFilesHeader.size() > 0) {
                        // The attachment list is taken two parents above the "Attached Files"
                        // header image, so it depends on that nesting staying the same.
                        reply.setAttachments(attachedFilesHeader.d().r().r().e());
                    }
                }

                org.b.e.c lastedited = postDetails.b("blockquote.lastedited");
                if (lastedited.size() > 0) reply.setLastEdited(lastedited.d().A());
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
    public static TopicSummary parseMessage(org.b.c.i html) {
        try {
            TopicSummary topicSummary = new TopicSummary(html.c("id"));

            org.b.e.c postDate = html.g("span.date");
            if (postDate.size() > 0) {
                // The post date is stored as the summary's title, and its absence makes the whole
                // message parse return null.
                topicSummary.setTitle(postDate.d().A());

                org.b.e.c userInfo = html.g("div.userinfo");
                if (userInfo.size() > 0) {
                    org.b.e.c popup = html.g("ul.popupbody");
                    // The popup menu inside the user info is removed before its HTML is captured,
                    // so menu entries stay out of the summary.
                    if (popup.size() > 0) popup.c();
                    topicSummary.setSummary(userInfo.d().E());
                }

                org.b.e.c postRow = html.g("div.postrow");
                if (postRow.size() > 0) {
                    org.b.e.c thanksHeader = postRow.b("h2.title");
                    // Thanks headers are wrapped in a bold element before the post row HTML is
                    // stored as the extra text.
                    if (thanksHeader.size() > 0) thanksHeader.a("B");

                    topicSummary.setExtra(postRow.d().E());
                }

                org.b.e.c nodeControls = html.g("div.nodecontrols");
                // The node controls are removed after the other fields are read, so this only
                // affects later use of the same document.
                if (nodeControls.size() > 0) nodeControls.c();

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
    public static SubscriptionItem parseThreadSummary(org.b.c.i html) {
        try {
            SubscriptionItem thread = new SubscriptionItem(html.c("id"));

            org.b.e.c threadInfo = html.g("div.threadinfo");
            if (threadInfo.size() > 0) {
                org.b.e.c threadTitles = threadInfo.d().g("h3.threadtitle");
                if (threadTitles.size() > 0) {
                    if (html.i("deleted")) {
                        thread.setDisplayTitle("<font color='#9e9e9e'>" + threadTitles.d().A() + "</font>");
                    } else {
                        org.b.e.c title = threadTitles.d().g("a.title");
                        if (title.size() > 0) {
                            thread.setTitle(title.d().A());
                            title.c();
                            threadTitles.d().h("font").b("color", "#FF7D02").h("b").d(thread.getTitle());
                        }

                        org.b.e.c gotoNewPost = threadTitles.d().g("a[id^=thread_gotonew]");
                        if (gotoNewPost.size() > 0) gotoNewPost.get(0).L();

                        thread.setDisplayTitle(threadTitles.d().E());
                    }
                }

                org.b.e.c threadMeta = threadInfo.b("div.threadmeta");
                if (threadMeta.size() > 0) {
                    org.b.e.c authorLink = threadMeta.d().g("a.username");
                    if (authorLink.size() > 0) {
                        thread.setAuthor(authorLink.d().A());
                        thread.setAuthorUrl(authorLink.d().c("href"));

                        org.b.c.m next = authorLink.d().N();
                        if (next instanceof org.b.c.o) {
                            thread.setDate(((org.b.c.o) next).b().replace(", ", ""));
                        }
                    }

                    org.b.e.c pagination = threadMeta.b("dl.pagination");
                    if (pagination.size() > 0) {
                        org.b.e.c paging = pagination.d().g("a[href^=showthread.php?t=]");
                        if (paging.size() > 0) {
                            try {
                                thread.setPageCount(Integer.parseInt(paging.e().A()));
                            } catch (Exception ex) {
                                Logger.debug(ex.toString());
                            }
                        }
                    }
                }
            }

            org.b.e.c threadLastPost = html.g("dl.threadlastpost");
            if (threadLastPost.size() > 0) {
                org.b.e.c threadAuthor = threadLastPost.d().g("a.username");
                if (threadAuthor.size() > 0) {
                    thread.setLastAuthorUrl(threadAuthor.d().c("href"));
                    thread.setLastAuthor(threadAuthor.d().A());
                }

                org.b.e.c threadDate = threadLastPost.d().g("a.lastpostdate");
                // The last post date is the text of the parent of the date link, not of the link
                // itself.
                if (threadDate.size() > 0) thread.setLastPostDate(threadDate.d().r().A());
            }

            org.b.e.c deleteBox = html.g("input[name^=deletebox]");
            // The delete checkbox name is stored so a subscription can later be removed through
            // the same form field.
            if (deleteBox.size() > 0) thread.setDeleteBoxName(deleteBox.d().c("name"));
            return thread;
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }

    /**
     * Extracts Search Token
     */
    public static CacheDao parseSearchToken(org.b.c.i html) {
        try {
            org.b.e.c bodyContent = html.g("div.body_wrapper");
            if (bodyContent.size() > 0) {
                org.b.e.c searchForm = bodyContent.d().g("form#searchform");
                if (searchForm.size() > 0) {
                    org.b.e.c securityToken = searchForm.d().g("input[name=securitytoken]");
                    if (securityToken.size() > 0) {
                        // The token is the value of the hidden input inside the search form.
                        return new CacheDao(securityToken.d().D(), RequestRecords.dateFormat.format(new Date()), 1);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        return null;
    }
}
