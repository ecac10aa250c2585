'use strict';
// The page's side of the app: it keeps the journal of the active workspace through the Native
// bridge, answers the window.App hooks that the activity calls, and shows every event it sends.
(function () {
  var $ = function (id) { return document.getElementById(id); };
  var journal = null;
  var readable = false;
  var lastPhoto = '';
  var serial = 0;
  var accountActions = {};

  function requestId() { serial += 1; return 'r' + Date.now() + '-' + serial; }

  function notify(text) {
    $('notice').textContent = text;
    setTimeout(function () { if ($('notice').textContent === text) $('notice').textContent = ''; }, 4000);
  }

  function show(title, detail) {
    var item = document.createElement('div');
    item.textContent = title + '：';
    if (typeof detail === 'string' && detail.indexOf('data:image/') === 0) {
      var image = document.createElement('img');
      image.src = detail;
      item.appendChild(image);
    } else {
      item.appendChild(document.createTextNode(typeof detail === 'string' ? detail : JSON.stringify(detail)));
    }
    $('events').insertBefore(item, $('events').firstChild);
  }

  function render() { $('journal').value = JSON.stringify(journal, null, 2); }

  function load() {
    var text = Native.load();
    readable = text !== '__READ_ERROR__';
    if (!readable) {
      journal = null;
      $('journal').value = '';
      notify('记录读取失败，已停止保存以免覆盖原文件');
      return;
    }
    try {
      journal = text === '' ? { schema: 1, settings: {} } : JSON.parse(text);
    } catch (error) {
      readable = false;
      notify('记录格式不正确，已停止保存');
      return;
    }
    if (!journal.settings) journal.settings = {};
    render();
    applyTheme();
  }

  function save() {
    if (!readable) return false;
    try {
      var edited = JSON.parse($('journal').value);
      if (!edited || typeof edited !== 'object' || Array.isArray(edited)) throw new Error();
      journal = edited;
    } catch (error) {
      notify('记录格式不正确，未保存');
      return false;
    }
    var saved = Native.save(JSON.stringify(journal));
    if (!saved) notify('记录保存失败');
    return saved;
  }

  function applyTheme() {
    var preference = journal.settings.theme || 'system';
    var dark = preference === 'dark' || (preference === 'system' && Native.systemDark());
    $('theme').value = preference;
    document.body.classList.toggle('dark', dark);
    Native.setTheme(dark, dark ? '#101823' : '#f5f7fb', preference);
  }

  function showUpdate(status) {
    var text = (status.phase || '') + (status.message ? ' · ' + status.message : '');
    if (status.versionName) text += ' · 新版本 ' + status.versionName;
    if (status.progress !== undefined) text += ' · ' + status.progress + '%';
    $('update').textContent = text;
    if (status.canPrompt && status.phase === 'available') notify('发现新版本 ' + status.versionName);
  }

  function accountInfo() {
    var info = JSON.parse(Native.accountInfo());
    $('account').textContent = JSON.stringify(info) + '\n当前记录：' + Native.accountWorkspace()
      + '\n访客记录归属：' + (Native.accountGuestOwner() || '无');
    return info;
  }

  function switchWorkspace(workspace) {
    save();
    if (!Native.accountSelectWorkspace(workspace)) { notify('无法切换记录'); return; }
    load();
    accountInfo();
  }

  window.App = {
    notify: notify,
    importBackup: function (text) {
      var value;
      try { value = JSON.parse(text); } catch (error) { value = null; }
      if (!value || typeof value !== 'object' || Array.isArray(value)) { notify('备份文件格式不正确'); return; }
      if (!readable) { notify('记录读取失败，未导入'); return; }
      journal = value;
      if (!journal.settings) journal.settings = {};
      render();
      if (save()) notify('备份已导入');
    },
    flush: function () { save(); },
    back: function () { return false; },
    resume: function () { showUpdate(JSON.parse(Native.updateStatus())); }
  };

  window.addEventListener('app-update', function (event) { showUpdate(event.detail); });
  window.addEventListener('food-photo', function (event) { lastPhoto = event.detail; show('食物照片', event.detail); });
  window.addEventListener('avatar-photo', function (event) { show('头像', event.detail); });
  window.addEventListener('saved-food-photo-result', function (event) {
    var detail = event.detail;
    if (detail.retry) { setTimeout(function () { Native.compressSavedFoodPhoto(detail.request, lastPhoto); }, 500); return; }
    show('压缩后的照片', detail.image || '压缩失败');
  });
  window.addEventListener('feedback-result', function (event) {
    show('意见反馈', event.detail.ok ? '已收到，谢谢' : event.detail.message);
  });
  window.addEventListener('account-result', function (event) {
    var detail = event.detail;
    var action = accountActions[detail.request];
    delete accountActions[detail.request];
    show('账号', detail);
    if (action === 'load' && detail.ok && detail.snapshot) window.App.importBackup(JSON.stringify(detail.snapshot));
    accountInfo();
  });

  $('save').onclick = function () { if (save()) notify('已保存'); };
  $('reload').onclick = load;
  $('export').onclick = function () { if (save()) Native.exportBackup(JSON.stringify(journal)); };
  $('import').onclick = function () { Native.chooseBackup(); };

  $('lookup').onclick = function () {
    var source = $('source').value;
    var url = '/assets/nutrition/' + source + encodeURIComponent($('query').value.trim()) + '&page=' + ($('page').value || 1);
    $('lookupResult').textContent = '查询中…';
    fetch(url).then(function (response) {
      if (!response.ok) throw new Error('查询失败（' + response.status + '）');
      if (source.indexOf('image') === 0) {
        return response.blob().then(function (blob) {
          $('lookupResult').textContent = '';
          var image = document.createElement('img');
          image.src = URL.createObjectURL(blob);
          $('lookupResult').appendChild(image);
        });
      }
      return response.text().then(function (text) { $('lookupResult').textContent = text; });
    }).catch(function (error) { $('lookupResult').textContent = error.message; });
  };

  $('foodPhoto').onclick = function () { Native.chooseFoodPhoto(); };
  $('foodImage').onclick = function () { Native.chooseImage('food', $('photoSource').value); };
  $('avatar').onclick = function () { Native.chooseAvatar($('photoSource').value); };
  $('compress').onclick = function () {
    if (!lastPhoto) { notify('请先选择一张食物照片'); return; }
    Native.compressSavedFoodPhoto(requestId(), lastPhoto);
  };
  $('migrate').onclick = function () { Native.migrateInactiveFoodPhotos(); };
  $('localFood').onclick = function () {
    var image = Native.localFoodImage($('food').value);
    var pixels = JSON.parse(Native.foodPixels($('food').value));
    if (image) { lastPhoto = image; show('内置食物图', image); }
    $('pixels').textContent = pixels.width ? '像素 ' + pixels.width + '×' + pixels.height : '没有这张图';
  };
  $('motion').onclick = function () {
    var pixels = JSON.parse(Native.motionPixels('neutral'));
    $('pixels').textContent = pixels.width ? '动作预览 ' + pixels.width + '×' + pixels.height : '没有动作预览';
  };

  $('theme').onchange = function () {
    if (!readable) return;
    journal.settings.theme = $('theme').value;
    render();
    applyTheme();
    save();
  };
  $('awake').onchange = function () { Native.keepAwake($('awake').checked); };

  $('restStart').onclick = function () {
    Native.setRestTimer(Date.now() + Math.max(1, Number($('restSeconds').value) || 90) * 1000, $('restTitle').value);
  };
  $('restStop').onclick = function () { Native.setRestTimer(0, ''); };
  $('vibrate').onclick = function () { Native.vibrate(); };

  $('sendFeedback').onclick = function () {
    Native.submitFeedback(requestId(), JSON.stringify({ content: $('feedback').value, contact: $('contact').value }));
  };

  Array.prototype.forEach.call(document.querySelectorAll('[data-account]'), function (button) {
    button.onclick = function () {
      var action = button.getAttribute('data-account');
      var payload = {};
      if (action === 'register' || action === 'login') payload = { email: $('email').value, password: $('password').value };
      if (action === 'recover') payload = { email: $('email').value };
      if (action === 'password') payload = { password: $('password').value, newPassword: $('newPassword').value };
      if (action === 'save') { if (!save()) return; payload = journal; }
      var id = requestId();
      accountActions[id] = action;
      Native.accountRequest(id, action, JSON.stringify(payload));
    };
  });
  $('useAccount').onclick = function () {
    var info = accountInfo();
    if (info.user) switchWorkspace(info.user.id); else notify('请先登录');
  };
  $('useGuest').onclick = function () { switchWorkspace('guest'); };
  $('readGuest').onclick = function () { show('访客记录', Native.accountReadWorkspace('guest') || '空'); };
  $('claimGuest').onclick = function () {
    var info = accountInfo();
    notify(info.user && Native.accountClaimGuest(info.user.id) ? '访客记录已归入当前账号' : '无法认领访客记录');
    accountInfo();
  };

  $('checkUpdate').onclick = function () { Native.checkUpdate(true); };
  $('download').onclick = function () { Native.downloadUpdate(); };
  $('cancel').onclick = function () { Native.cancelUpdate(); };
  $('install').onclick = function () { Native.installUpdate(); };

  load();
  accountInfo();
  showUpdate(JSON.parse(Native.updateStatus()));
  Native.checkUpdate(false);
}());
