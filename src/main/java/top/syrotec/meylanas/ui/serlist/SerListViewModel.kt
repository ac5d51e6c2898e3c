/*
 * View model of the server list screen, with only the base behaviour.
 */
package top.syrotec.meylanas.ui.serlist

import top.syrotec.meylanas.base.BaseViewModel

class SerListViewModel : BaseViewModel()
