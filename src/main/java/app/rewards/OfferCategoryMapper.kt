/*
 * Adds category data to a rewards-in-progress dataset. Two companion properties load a
 * category-to-image map and a category-to-display-name map from static page content, and keep them
 * in the session cache once they are non-empty. enrichWithCategories walks offerRewardDetails and
 * tags each reward with its first category, plus the mapped image and display name, falling back
 * to an OTHER entry. It runs each reward through the offer display templates and groups the
 * results by primary category. The grouping and the enriched list are written under derivedData on
 * the input object, which is then returned.
 */
package app.rewards

import app.data.DataList
import app.data.DualCache.Companion as DualCache
import app.data.OfferDisplayTemplates
import app.datepicker.ViewUtils2
import app.data.JsonData as Data

abstract class OfferCategoryMapper : DataLoaderBase()
{
    companion object
    {
        // Looks in the session cache first and parses the static content only on a miss; an empty
        // parse result is not cached, so it is parsed again on the next read.
        private val imageMap : Data
            get()
            {
                val cacheKey = "AppOfferCategoryImageMap"

                var imageMap: Data? = DualCache.instance.getCached(
                    "session",
                    cacheKey) as? Data

                if (imageMap == null)
                {
                    imageMap = ViewUtils2.parsePageData("|~ StaticContent.AppOfferCategoryImageMap.Container.AppOfferCategoryImageMapContainer ~|") as Data

                    if (!imageMap.isEmpty)
                    {
                        DualCache.instance.put("session", cacheKey, imageMap)
                    }
                }

                return imageMap
            }

        // Follows the same cache-then-parse path as imageMap, under its own cache key.
        private val displayNames : Data
            get()
            {
                val cacheKey = "AppOfferCategoryDisplayName"

                var displayNames: Data? = DualCache.instance.getCached(
                    "session",
                    cacheKey) as? Data

                if (displayNames == null)
                {
                    displayNames = ViewUtils2.parsePageData("|~ StaticContent.AppOfferCategoryDisplayName.Container.AppOfferCategoryDisplayNameContainer ~|") as Data

                    if (!displayNames.isEmpty)
                    {
                        DualCache.instance.put("session", cacheKey, displayNames)
                    }
                }

                return displayNames
            }

        // Mutates and returns rewardsInProgressData; both early returns hand it back with no
        // derivedData added.
        fun enrichWithCategories(rewardsInProgressData: Data) : Data
        {
            var derivedData = Data()
            val categories = Data()
            val outputRewards = DataList()

            // Read retrieved data
            val rewardList = DataList(rewardsInProgressData.getDataList("offerRewardDetails"))

            // Bail early if no rewards exist
            if (rewardList.isEmpty())
            {
                return rewardsInProgressData
            }

            // Get configured image and display names
            val imageMap : Data = this.imageMap
            val displayNames : Data = this.displayNames

            // Configuration must exist
            if (imageMap.isEmpty || displayNames.isEmpty)
            {
                return rewardsInProgressData
            }

            for (obj in rewardList.getDataList())
            {
                val reward = obj as Data

                // Builds the output object from the reward's string form, and the keys below are
                // added to that object.
                var outputReward = Data(reward.toString())
                // Because of the !!, a reward with no offerCategories list throws a
                // NullPointerException and stops the whole pass.
                var categoryList = reward.getStringList("offerCategories")!!

                // If at least one category is defined...
                if (!categoryList.isEmpty())
                {
                    // Set primary category
                    val primaryCategory = categoryList[0]
                    outputReward.putString("primaryCategory", primaryCategory)

                    // Add mapped image
                    if (imageMap.hasKey(primaryCategory))
                    {
                        // Example: with categories [DINING, TRAVEL], only DINING is looked up; if
                        // imageMap has no DINING key but has OTHER, the OTHER image is used, and
                        // with neither key present no image name is set.
                        val imageName = imageMap.getStringOrEmpty(primaryCategory)
                        outputReward.putString("primaryCategoryImageName", imageName)
                    }
                    else if (imageMap.hasKey("OTHER"))
                    {
                        val imageName = imageMap.getStringOrEmpty("OTHER")
                        outputReward.putString("primaryCategoryImageName", imageName)
                    }

                    // Add display name
                    if (displayNames.hasKey(primaryCategory))
                    {
                        val displayName = displayNames.getStringOrEmpty(primaryCategory)
                        outputReward.putString("primaryCategoryDisplayName", displayName)
                    }
                    else if (displayNames.hasKey("OTHER"))
                    {
                        val displayName = displayNames.getStringOrEmpty("OTHER")
                        outputReward.putString("primaryCategoryDisplayName", displayName)
                    }
                }

                // Apply the display templates to the offer
                outputReward = OfferDisplayTemplates.INSTANCE.deriveOfferMetadata(outputReward)

                // Add the offer to the output
                outputRewards.add(outputReward)

                // Add the offer to the category mapping
                val primaryCategory = outputReward.getStringOrEmpty("primaryCategory")
                // Rewards with the same primary category pile up under the same key; a reward with
                // no categories is filed under whatever getStringOrEmpty returns for the missing
                // primaryCategory.
                categories.appendData(primaryCategory, outputReward)
            }

            // Update derived data
            derivedData.putData("categories", categories)

            // The enriched rewards are stored inside derivedData, and the input's own top-level
            // offerRewardDetails list is left as it was read.
            derivedData.putDataListWrapped("offerRewardDetails", outputRewards)

            rewardsInProgressData.putData("derivedData", derivedData)

            return rewardsInProgressData
        }
    }
}
