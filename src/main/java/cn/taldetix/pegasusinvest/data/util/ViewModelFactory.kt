/*
 * Builds a view model by comparing the requested class with a fixed list of model classes and
 * calling the matching constructor with the shared apiHelper. A class not on the list throws
 * IllegalArgumentException, so adding a view model means adding a branch here. Every model made
 * here gets the same helper instance.
 */
package cn.taldetix.pegasusinvest.data.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.network.api.ApiHelper

import cn.taldetix.pegasusinvest.ui.investment.ProductViewModel
import cn.taldetix.pegasusinvest.ui.investment.StrategyDetailViewModel
import cn.taldetix.pegasusinvest.ui.live.LiveViewModel
import cn.taldetix.pegasusinvest.ui.login.SignUpSignInViewModel
import cn.taldetix.pegasusinvest.ui.robot.EarnPerformanceViewModel
import cn.taldetix.pegasusinvest.ui.robot.MyRobotViewModel
import cn.taldetix.pegasusinvest.ui.robot.RobotViewModel
import cn.taldetix.pegasusinvest.ui.transaction.StockHistoryViewModel
import cn.taldetix.pegasusinvest.ui.transaction.TransactionViewModel
import cn.taldetix.pegasusinvest.ui.user.MessageCenterViewModel
import cn.taldetix.pegasusinvest.ui.user.UserViewModel

/**
 * Builds every view model that talks to the business server, each with the one API helper given
 * (QuoteViewModelFactory does the same for the quote view model).
 */
class ViewModelFactory(private val apiHelper: ApiHelper) :
    ViewModelProvider.NewInstanceFactory() {

    /**
     * The unchecked cast to T holds because each branch builds an instance of the very class it
     * matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        // Matching uses class equality, so a subclass of a listed model falls through to the else
        // branch and throws.
        UserViewModel::class.java -> UserViewModel(apiHelper)
        SignUpSignInViewModel::class.java -> SignUpSignInViewModel(apiHelper)
        RobotViewModel::class.java -> RobotViewModel(apiHelper)
        EarnPerformanceViewModel::class.java -> EarnPerformanceViewModel(apiHelper)
        MyRobotViewModel::class.java -> MyRobotViewModel(apiHelper)
        ProductViewModel::class.java -> ProductViewModel(apiHelper)
        StrategyDetailViewModel::class.java -> StrategyDetailViewModel(apiHelper)
        StockHistoryViewModel::class.java -> StockHistoryViewModel(apiHelper)
        TransactionViewModel::class.java -> TransactionViewModel(apiHelper)
        LiveViewModel::class.java -> LiveViewModel(apiHelper)
        MessageCenterViewModel::class.java -> MessageCenterViewModel(apiHelper)
        else -> throw IllegalArgumentException("Unknown class name")
    } as T
}
